package app.android.telemedi.co.telemedico.domain;

import java.io.Serializable;

public class AttachmentObject implements Serializable
{
	public String name;
	public String uname;
	public String filename;
	public String download_url;

	public AttachmentObject()
	{

	}

	/**
	 * Constructor
	 *
	 * @param name Name
	 */
	public AttachmentObject( String name )
	{
		this.name = name;
	}

	/**
	 * Constructor
	 *
	 * @param name Name shown for the attachment
	 * @param filename Filename of the attachment
	 * @param download_url link to the download
	 */
	public AttachmentObject( String name, String filename, String download_url )
	{
		this.uname = name;
		this.filename = filename;
		this.download_url = download_url;
	}

	/**
	 * Checks whether uname, filename and download_url are all unset or empty
	 *
	 * @return true if all these fields are empty
	 */
	public boolean isEmpty()
	{
		// Only uname, filename and download_url count; name is ignored.
		return (this.uname == null || this.uname.equals( "" )) && (this.filename == null || this.filename.equals( "" )) &&
					(this.download_url == null || this.download_url.equals( "" ));
	}
}
