/*
 * Activity that registers the device with a web service. onCreate inflates a layout looked up by
 * name and pre-fills the unique name from the telephony device ID. It also applies intent extras
 * for the default password, field labels, hiding the identity panel and a host override. Submit
 * checks that all three fields are filled, shows a blocking progress dialog and runs a PostyTask
 * that posts DID, Password, UniqueName and Identifier over https. The PostyTask callback parses
 * the XML reply's ReturnVal. On Success it calls Connect on the static connection and finishes; on
 * an incorrect password it clears the field. Other values, and failures, show an error toast.
 */
package kca.KeyMobile.Core.WMB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceRegistration extends Activity implements View.OnClickListener, SoapyTask.SoapyCallback, PostyTask.PostyCallback {

	/**
	 * Shared static handle that code outside this activity must set. Connect is called on it after
	 * a successful registration, and any exception there, a null handle included, is caught and
	 * ignored.
	 */
	public static WMB connection = null;


	/**
	 * Intent extra keys read in onCreate to customise the form and the target host.
	 */
	public static final String INTENT_DefaultPassword = "Password";
	public static final String INTENT_CustomHost = "CustomHost";
	public static final String INTENT_DisableIdentity = "DisableIdentity";
	public static final String INTENT_UniqueNameLabel = "UniqueName";
	public static final String INTENT_IdentNameLabel = "IdentityName";

	/**
	 * Compared against the text the server returns to decide which message to show.
	 */
	private static final String Return_Success = "Success";
	private static final String Return_NonUniqueName = "NonUniqueName";
	private static final String Return_IncorrectPassword = "IncorrectPassword";
	 
	private EditText IdentyName;
	private EditText UniqueName;
	private EditText Password;
	private Button Cancel;
	private Button Submit;

	private String Host = "device-registry.example";
	private String Path = "/wmb/selfreg.asmx";
	private final String METHOD_NAME = "RegisterDeviceV2";
	ProgressDialog _progressDialog;

    SoapSerializationEnvelope envelope;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		String package_name = getApplication().getPackageName();
		Resources resources = getApplication().getResources();
		
		// Layout and view IDs are resolved at runtime by name against the application's package
		// instead of through a compiled R class.
		setContentView(resources .getIdentifier("registration", "layout", package_name));
		setTitle("Device Registration") ;

		Submit = (Button) findViewById(resources .getIdentifier("btnSubmit", "id", package_name));
		Submit.setOnClickListener(this);
		Cancel = (Button) findViewById(resources .getIdentifier("btnCancel", "id", package_name));
		Cancel.setOnClickListener(this);
		UniqueName  = (EditText)findViewById(resources .getIdentifier("uniqueName", "id", package_name));
		IdentyName = (EditText)findViewById(resources .getIdentifier("IdentName", "id", package_name));
		Password = (EditText)findViewById(resources .getIdentifier("password", "id", package_name));

		IdentyName.setText("");

		try
		{
			// Any failure reading the device ID is swallowed, leaving the unique name blank for
			// the user to fill in.
			TelephonyManager TelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String _DeviceID = TelMan.getDeviceId();

			// Uses the last eight characters of the ID when it is at least eight long and not the
			// excluded value. A 15-digit ID contributes its final 8 digits.
			if (!_DeviceID.equals("000000000000000") && _DeviceID.length() >= 8)
			{
				UniqueName.setText(_DeviceID.substring(_DeviceID.length() - 8));
			}
		}
		catch (Exception x)
		{

		}



		TextView lblUniqueName  = (TextView)findViewById(resources .getIdentifier("lbluniqueName", "id", package_name));
		TextView lblIdentName = (TextView)findViewById(resources .getIdentifier("lblIdentName", "id", package_name));



		if (getIntent().hasExtra(DeviceRegistration.INTENT_DefaultPassword))
		{
			Password.setText(getIntent().getStringExtra(DeviceRegistration.INTENT_DefaultPassword));
		}

		if (getIntent().hasExtra(DeviceRegistration.INTENT_UniqueNameLabel))
		{
			lblUniqueName.setText(getIntent().getStringExtra(DeviceRegistration.INTENT_UniqueNameLabel));
		}

		if (getIntent().hasExtra(DeviceRegistration.INTENT_IdentNameLabel))
		{
			lblIdentName.setText(getIntent().getStringExtra(DeviceRegistration.INTENT_IdentNameLabel));
		}


		boolean DisableIdent = getIntent().getBooleanExtra(DeviceRegistration.INTENT_DisableIdentity, false);

		// Hiding the identity panel also fills the identity with "0", so the non-empty check in
		// SubmitData still passes.
		findViewById(resources .getIdentifier("pnlIdentName", "id", package_name)).setVisibility(DisableIdent ? View.GONE : View.VISIBLE);

		if (DisableIdent)
		{
			IdentyName.setText("0");
		}

		if (getIntent().hasExtra(DeviceRegistration.INTENT_CustomHost))
		{
			String CustomHost = getIntent().getStringExtra(DeviceRegistration.INTENT_CustomHost);
			
			// An empty or null custom host keeps the default.
			if (!"".equals(CustomHost) && null != CustomHost)
			{
				Host = CustomHost;
			}
		}
    }

	public void onClick(View v) 
	{
		// Buttons are matched by reference against the instances found in onCreate.
		if (v == Submit)
		{
			SubmitData();
		}
		else if (v == Cancel)
		{
			finish();
		}
	}

	public void SubmitData()
	{
		String DID = WMB.CreateDID(this);
		
		String password = Password.getText().toString();
		String uniqueName = UniqueName.getText().toString();
		String identyName = IdentyName.getText().toString();

		// All three fields are required; if any is empty, nothing is sent and a toast asks the
		// user to complete the form.
		if (password.length() != 0 && uniqueName.length() != 0 && identyName.length() != 0)
		{
            try
			{
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("DID", DID));
				params.add(new BasicNameValuePair("Password", password));
				params.add(new BasicNameValuePair("UniqueName", uniqueName));
				params.add(new BasicNameValuePair("Identifier", identyName));

				String s = "https://" + Host + Path + "/" + METHOD_NAME;
				PostyTask PostyCaller = new PostyTask(s, params, this);

				_progressDialog = new ProgressDialog(this);
				// The dialog cannot be cancelled, so it stays up until one of the onComplete
				// callbacks dismisses it.
				_progressDialog.setCancelable(false);
				_progressDialog.isIndeterminate();
				_progressDialog.setMessage("Connecting to Server...");
				_progressDialog.show();
				// Runs the POST asynchronously; the outcome arrives in
				// onComplete(PostyTask.PostyResponse).
				PostyCaller.execute();
			}
			catch (Exception e)
			{
				Log.i("Dropped the SOAP", e.getMessage());
			}
		}
		else
		{
			showToast("Please fill out all fields");
		}
	}

	private void showToast(String result) 
	{
		Toast.makeText(this,result, Toast.LENGTH_LONG).show();
	}

	//Called with old soap
	public void onComplete(boolean Success)
	{
		// The result is read from the envelope field. Any failure while reading it yields an empty
		// string, which falls through to the unknown-error toast.
		_progressDialog.dismiss();

		String Result;

		if (Success)
		{
			try 
			{
				Result = ((SoapPrimitive) envelope.getResponse()).toString();
			} 
	        catch (Exception e) 
	        { 
				Log.e("kca.keymobile", e.toString());
	        	Result = "";
	        }

			if (Result.equals(Return_Success))
			{
				showToast("Registration completed successfully");
				try 
				{
					// Registration counts as complete even if Connect throws, because the
					// exception is ignored and the activity finishes.
					connection.Connect() ;
				}
				catch (Exception e)
				{

				}
				finish();
			}
			else if (Result.equals(Return_IncorrectPassword))
			{
				showToast("The password entered is incorrect");
				// Clears the password so the user has to type it again.
				Password.setText("");
			}
			else if (Result.equals(Return_NonUniqueName))
			{
				showToast("The Device name is not unique or the device has already been registered");
			}
			else
			{
				showToast("Unknown error returned");
			}
		}
		else
		{
			showToast("Unknown error returned");
		}



	}

    //Called with new Posty
    public void onComplete(PostyTask.PostyResponse PostyResponse)
    {
        _progressDialog.dismiss();

        // A transport failure shows the generic error without parsing anything.
        if (PostyResponse.Success)
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try
            {
                // Refuse DOCTYPE declarations where the parser supports it
                try
                {
                    // This feature name belongs to Apache-derived parsers. Parsers that reject it
                    // throw, and the empty catch lets parsing go on without it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (Exception unsupported)
                {
                }
                dbf.setExpandEntityReferences(false);

                InputSource is;
                is = new InputSource(new StringReader(PostyResponse.Response));
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                // Only the first ReturnVal element is read. If there is none, item(0) returns null
                // and the resulting exception ends in the generic error toast.
                NodeList n = doc.getElementsByTagName("ReturnVal");
                String Result = n.item(0).getTextContent();

                if (Result.equals(Return_Success))
                {
                    showToast("Registration completed successfully");
                    try
                    {
                        connection.Connect() ;
                    }
                    catch (Exception e)
                    {

                    }
                    finish();
                }
                else if (Result.equals(Return_IncorrectPassword))
                {
                    showToast("The password entered is incorrect");
                    Password.setText("");
                }
                else if (Result.equals(Return_NonUniqueName))
                {
                    showToast("The Device name is not unique or the device has already been registered");
                }
                else
                {
                    showToast("Unknown error returned");
                }
            }
            catch (Exception ex)
            {
                showToast("Unknown error returned");
            }
        }
        else
        {
            showToast("Unknown error returned");
        }
    }

}
