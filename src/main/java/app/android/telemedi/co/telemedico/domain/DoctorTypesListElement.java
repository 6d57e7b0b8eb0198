package app.android.telemedi.co.telemedico.domain;

/**
 * One doctor type of the server's list: its type id, name, consultation price and whether a
 * specialist of that type is available.
 */
public class DoctorTypesListElement
{
	/**
	 * Gson fills these by field name, so a rename breaks the mapping. Strings start empty, not
	 * null.
	 */
	public int type;
	public String name = "";
	public double price;
	public String currency = "";
	public boolean available;

	public String getName()
	{
		return name;
	}

	public double getPrice()
	{
		return price;
	}

	public String getCurrency()
	{
		return currency;
	}

	public boolean isAvailable()
	{
		return available;
	}
}
