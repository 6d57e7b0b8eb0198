/*
 * Mutable holder for a payment card's holder name, number, expiry and CVC.
 */
package app.android.telemedi.co.telemedico.domain;

public class CardDataObject
{
	public String holder = "";
	public String number = "0000000000000000";
	public int expMonth = 0;
	public int expYear = 0;
	public String cvc = "";
}
