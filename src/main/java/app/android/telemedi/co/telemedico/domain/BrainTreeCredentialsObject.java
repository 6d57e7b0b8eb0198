package app.android.telemedi.co.telemedico.domain;

/**
 * Payment gateway credentials handed out by the server; mapped by Gson by field name.
 */
public class BrainTreeCredentialsObject
{
	/**
	 * Default to empty when the server omits a field. Field names must match the JSON keys
	 * exactly.
	 */
	public String marchantId = "";
	public String publicKey = "";
	public String privateKey = "";

	public String getMarchantId()
	{
		return marchantId;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	public String getPrivateKey()
	{
		return privateKey;
	}
}
