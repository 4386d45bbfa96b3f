package kca.KeyMobile.Core.WMB;

import android.os.AsyncTask;

import java.io.IOException;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Class SoapyTask.
 */
public class SoapyTask extends AsyncTask <SoapSerializationEnvelope, Integer, Boolean>{



	/**
	 * The CB.
	 */
	private SoapyCallback CB;
	
	/** The URL. */
	private String URL;
	
	/** The Action. */
	private String Action;
	
	/**
	 * Instantiates a new soapy task.
	 *
	 * @param URL the uRL
	 * @param Action the action
	 * @param CB the cB
	 */
	public SoapyTask(String URL, String Action, SoapyCallback CB){
		this.URL = URL;
		this.Action = Action;
		this.CB = CB;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(SoapSerializationEnvelope... params) {
			HttpTransportSE androidHttpTransport;

			androidHttpTransport = new HttpTransportSE(URL);
			try {
				androidHttpTransport.call(Action, params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			}
			return true;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
    protected void onPostExecute(Boolean Result) {
		if (CB != null){
			CB.onComplete(Result);
		}
    }
	
	/**
	 * The Interface SoapyCallback.
	 */
	public interface SoapyCallback{
		
		/**
		 * On complete.
		 *
		 * @param Result the result
		 */
		public void onComplete (boolean Result);
	}

}
