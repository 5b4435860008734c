/*
 * Holds one system notice: id, an integer token flag, title, text, record time kept as a string,
 * icon and detail URL. A full constructor sets these seven fields, and the no-argument constructor
 * leaves them at their defaults. Each of the seven has a plain getter and setter in bean style.
 * isNew is outside that set: the constructors never set it, it has no accessor and it starts
 * false, so callers read and write the field directly.
 */
package rc.letshow.ui.im.model;

public class SystemMsgInfo
{
	public Long id;
	/**
	 * Stored as an int rather than a boolean, so any code that reads it must decide which values
	 * count as needing a token.
	 */
	public int isNeedToken;
	public String title;
	public String text;
	/**
	 * The time stays as text and is never parsed here.
	 */
	public String record_time;
	public String icon;
	public String detail_url;
	/**
	 * Not passed to either constructor, so every new instance starts with false.
	 */
	public boolean isNew = false;

	public SystemMsgInfo( Long id,int isNeedToken,String title,String text,
			String record_time,String icon,String detail_url ) {
		this.id = id;
		this.isNeedToken = isNeedToken;
		this.title = title;
		this.text = text;
		this.record_time = record_time;
		this.icon = icon;
		this.detail_url = detail_url;
	}

	public SystemMsgInfo() {
	}

	public Long getId()
	{
		return this.id;
	}

	public void setId( Long id )
	{
		this.id = id;
	}

	public int getIsNeedToken()
	{
		return this.isNeedToken;
	}

	public void setIsNeedToken( int isNeedToken )
	{
		this.isNeedToken = isNeedToken;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getText()
	{
		return this.text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public String getRecord_time()
	{
		return this.record_time;
	}

	public void setRecord_time( String record_time )
	{
		this.record_time = record_time;
	}

	public String getIcon()
	{
		return this.icon;
	}

	public void setIcon( String icon )
	{
		this.icon = icon;
	}

	public String getDetail_url()
	{
		return this.detail_url;
	}

	public void setDetail_url( String detail_url )
	{
		this.detail_url = detail_url;
	}

}
