package kca.KeyMobile.Core.WMB;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Instances of this class send the message to the exception logging service.
 */
public class EmailTask extends AsyncTask<Void, Void, Void>
{
	//Set up the Subject and Message private fields:
	private String subject,message;

	//Default constructor:
	public EmailTask()
	{

	}
	
	public EmailTask(String newSubject, String newMessage)
	{
		setSubject(newSubject);
		setMessage(newMessage);
	}
	
	/**
	 * Sets the Subject.
	 * @param newSubject
	 */
	public void setSubject(String newSubject)
	{
		subject = newSubject;
	}
	
	/**
	 * Sets the Message.
	 * @param newMessage
	 */
	public void setMessage(String newMessage)
	{
		message = newMessage;
	}
	
	/**
	 * Gets the Subject.
	 * @return
	 */
	public String getSubject()
	{
		return subject;
	}
	
	/**
	 * Gets the Message.
	 * @return
	 */
	public String getMessage()
	{
		return message;
	}

	//Work in background thread:
	@Override
	protected Void doInBackground(Void... params) 
	{
		//Variables:
		String encodedMessage;
		
		encodedMessage="";
		
		try 
		{
			//Build the query string with the URL-encoded message as the detail
			encodedMessage = "Detail=" + URLEncoder.encode(getMessage(), "utf-8") + "&Source=An%20Android%20device...&Auth=YOUR_AUTH_KEY&App=AndroidClient";
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		//Set up the HTTP client
		HttpClient client = new DefaultHttpClient();
		//Set up the HTTP GET object
		HttpGet get = new HttpGet("https://logservice.example/exceptionlogging.asmx/LogAppException?" + encodedMessage);
		try 
		{
			client.execute(get);
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		
		return null;
	}
}
