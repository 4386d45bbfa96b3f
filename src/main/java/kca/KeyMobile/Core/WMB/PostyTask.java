/*
 * Sends form fields as a UTF-8 URL-encoded HTTP POST on a background thread and hands the outcome
 * to an optional callback on the UI thread. doInBackground fills a PostyResponse with status code,
 * reason phrase and body text, and onPostExecute passes it to PostyCallback.onComplete. Success is
 * set only when a response body was read. After a network error the response keeps its defaults:
 * code 0, null strings and Success false.
 */
package kca.KeyMobile.Core.WMB;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Class PostyTask.
 */
public class PostyTask extends AsyncTask<Integer, Integer, PostyTask.PostyResponse> {
	
	/** The URL. */
	private String URL;
	
	/** The params. */
	private ArrayList<NameValuePair> params;
	
	/** The CB. */
	private PostyCallback CB;
	
	/**
	 * Instantiates a new posty task.
	 *
	 * @param URL the uRL
	 * @param params the params
	 * @param CB the cB
	 */
	public PostyTask(String URL, ArrayList<NameValuePair> params, PostyCallback CB){
		this.URL = URL;
		this.params = params;
		this.CB = CB;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected PostyResponse doInBackground(Integer... arg0) {
		// The Integer arguments given to execute are ignored; every input comes from the
		// constructor.
		HttpPost request = new HttpPost(URL);
        request.addHeader("User-Agent", "ConnectServiceAndroid");
        // If encoding fails, the request is still sent, without a body.
        try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}         
        HttpClient client = new DefaultHttpClient();
        PostyResponse Output = new PostyResponse();
        try {
        	HttpResponse response = client.execute(request);
        	Output.code = response.getStatusLine().getStatusCode();
        	Output.codeMessage = response.getStatusLine().getReasonPhrase();
        	
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				InputStream instream = resEntity.getContent();
				Output.Response = convertStreamToString(instream);
				instream.close();
				Output.Success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success or a caught exception, so the client's connections are released in
		// both cases.
		client.getConnectionManager().shutdown();
		return Output;

	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
    protected void onPostExecute(PostyResponse Result) {
		// A null callback is allowed; the result is then dropped.
		if (CB != null){
			CB.onComplete(Result);
		}
    }
	
	/**
	 * The Interface PostyCallback.
	 */
	public interface PostyCallback{
		
		/**
		 * On complete.
		 *
		 * @param Result the result
		 */
		public void onComplete (PostyResponse Result);
	}
	
	/**
	 * Convert stream to string.
	 *
	 * @param is the is
	 * @return the string
	 */
	private static String convertStreamToString(InputStream is) {
	    // Uses the platform default charset. readLine drops line endings, so each line is
	    // re-terminated with "\n"; "a\r\nb" becomes "a\nb\n".
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            // The stream is closed here as well as by the caller, so it is closed twice.
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Non-static inner class, so each instance belongs to an enclosing PostyTask.
	 */
	public class PostyResponse{
		
		/** The code message. */
		public String codeMessage;
		
		/** The Response. */
		public String Response;
		
		/** The code. */
		public int code;
		
		/** The Success. */
		public boolean Success;
		
	}
}
