/*
 * Wraps one background connection task, picked by Settings.UseWebServices, and relays its events
 * to the caller's listener while keeping an ongoing connection notification current. Outgoing
 * messages and function calls all go through SendMessage on that task, so Connect must run before
 * SendMessage, CallFunction or Disconnect. Incoming messages reach DataReceived, which first
 * consumes function calls and function returns and hands only the rest to the listener.
 * CallFunction blocks its thread, polling the shared ActiveFunctionCall until it is complete or
 * aborted or the timeout passes; CheckMessageForFunction hands a matching return to it.
 */
package kca.KeyMobile.Core.WMB;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WMB implements Events
{
	private Context c;
	private Events _listener;
	private WMBTask _CoreRun;
	public Params Settings;
	/**
	 * One thread means task runs started here are serialized, so a new task waits for a cancelled
	 * one to leave the executor.
	 */
	private Executor TaskExecutor = Executors.newSingleThreadExecutor();
	private static int NotificationID = 1;
	/**
	 * Per-tick counter: two calls in the same elapsedRealtime millisecond 12345 get IDs (1, 12345)
	 * and (2, 12345).
	 */
	private long LastFuncID = 0;
	private long LastFuncID2 = 0;
	
	
	public static final String DataDir_DataSent = null;
	
	public String CustomHost;
	public String CustomDID;
	public String CustomMsgPrefix;
	
	
	private FunctionDef ActiveFunctionCall;
	private Object ActiveFunctionLock = new Object();
	/**
	 * Milliseconds (300000 is five minutes), used both as the wait limit and as the TTL of the
	 * call message.
	 */
	private int _TimeOut = 300000;
	
	/**
	 * True for null, empty or whitespace-only text such as "  ".
	 */
	public static boolean isNullOrEmpty(String s)
	{
		boolean retval = false;
		if (s == null) retval = true;
		else if (s.trim().equals("")) retval = true;
		return retval;
	}
	
	/**
	 * Maps the state to text and an icon looked up by name among the app's drawables; the four
	 * active states all show "Connected", and unlisted states show empty text.
	 */
	private void buildNotification(Integer NewState)
	{
		NotificationManager mNotifyManager =  (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
		Application app = ((Application)c.getApplicationContext());
		String package_name = app.getPackageName();
		Resources resources = app.getResources();

		int Icon;
		String ConState;
		switch (NewState)
		{
		default:
			ConState = "";
			Icon = resources.getIdentifier("keyicon", "drawable", package_name);
			break;
		case StatusNotRegistered:
			ConState = "Not Registered";
			Icon = resources.getIdentifier("keyicon_greyx", "drawable", package_name);
			break;
		case StatusNotConnected:
			ConState = "Disconnected";
			Icon = resources.getIdentifier("keyicon_greyx", "drawable", package_name);
			break;
		case StatusConnected:
		case StatusReceiving:
		case StatusSending:
		case StatusProcessing:
			ConState = "Connected";
			Icon = resources.getIdentifier("keyicon_grey", "drawable", package_name);
			break;
		}

		// Compares text only, so moving from StatusReceiving to StatusSending posts nothing.
		if (LastNotificationConState.equals(ConState) == false)
		{
			LastNotificationConState = ConState;
			mBuilder.setContentTitle(Settings.AppName + " WMB Connection").setContentText(ConState)
			.setSmallIcon(Icon).setOngoing(true);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				Intent resultIntent = new Intent();
				PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
			}
			
			Log.w("WMB", "Updating Con icon: " + NewState.toString() + " " + ConState);
			mNotifyManager.notify(NotificationID , mBuilder.build());
		}
	}

	/**
	 * Starts empty, so a first update with an unlisted state matches "" and posts no notification.
	 */
	String LastNotificationConState = "";
	
	public WMB(Context context, Events listener, String AppName, String AppVersion)
	{
		_listener = listener;
		c = context;
		
		Settings = new Params(AppName, AppVersion);
		
	}
	
	public WMB(Context context, Events listener, Params Settings)
	{
		_listener = listener;
		c = context;
		this.Settings = Settings;
	}
	
	/**
	 * Passes this as the task's listener so task events come back through DataReceived and
	 * ConStateUpdate here.
	 */
	public void Connect()
	{
		if (_CoreRun != null)
		{
			// Only a RUNNING task is cancelled; a task not yet started is just dropped.
			if (_CoreRun.getStatus() == AsyncTask.Status.RUNNING) _CoreRun.cancel(true);
			_CoreRun = null;
		}
		if (Settings.UseWebServices)
			_CoreRun = new WMB_WS(c, this,Settings.AppName, Settings.AppVersion, CustomDID);
		else
			_CoreRun = new WMB_TCP(c, this, Settings.AppName, Settings.AppVersion, CustomDID, CustomHost);
		
		// executeOnExecutor is only available from API 11
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			_CoreRun.executeOnExecutor(TaskExecutor);
		else
			_CoreRun.execute();
	}
	
	/**
	 * Needs a prior Connect; _CoreRun is left set, so later SendMessage calls still queue on the
	 * cancelled task.
	 */
	public void Disconnect()
	{
		_CoreRun.cancel(true);
		NotificationManager mNotifyManager =  (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(NotificationID);
	}
	
	/**
	 * The prefix is added after the blank check; the ID 0 given here is replaced by
	 * WMBTask.SendMessage.
	 */
	public void SendMessage(String Payload, String Target, long TTL, boolean AlertOnAck, String MsgID) throws Exception
	{
		if (isNullOrEmpty(Payload)) throw new Exception("Client tried sending a blank message to WMB");
		if (!isNullOrEmpty(CustomMsgPrefix)) Payload = CustomMsgPrefix + Payload;

		Message msg =  new Message(Payload, 0);
		msg.TTl = TTL;
		msg.Target = Target;
		msg.AlertOnAck = AlertOnAck;

		_CoreRun.SendMessage(msg);
		
	}

	/**
	 * Function calls and returns are consumed here and reported as handled without reaching the
	 * listener.
	 */
	@Override
	public boolean DataReceived(Message msg)
	{
		boolean Ret = false;
		
		if (CheckMessageForFunction(msg) == true) Ret = true;
		else Ret = _listener.DataReceived(msg);
		
		return Ret;
	}


	@Override
	public void ConStateUpdate(Integer NewState)
	{
		buildNotification(NewState);
		_listener.ConStateUpdate(NewState);
		
		// NEW_TASK is needed because c may not be an Activity; the static
		// DeviceRegistration.connection is set before launch so the activity can reach this
		// instance.
		if (NewState == StatusNotRegistered)
		{
			try
			{
				Intent myIntent = new Intent(c, DeviceRegistration.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra("Password", Settings.DefaultPassword);
				myIntent.putExtra("UniqueName", Settings.UniqueNameLabel);
				myIntent.putExtra("IdentityName", Settings.IdentNameLabel);
				myIntent.putExtra("DisableIdentity", Settings.IdentNameHidden);
				myIntent.putExtra("CustomHost", CustomHost);
				DeviceRegistration.connection = this;
				
				c.startActivity(myIntent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
	}

	/**
	 * Returns an empty string when no listener is set; that result becomes the reply payload.
	 */
	@Override
	public String HandleFunction(String FunctionName, ParametersCollection Params, String Sender)
	{
		String Ret = "";

		if (_listener != null) Ret = _listener.HandleFunction(FunctionName, Params, Sender);
		
		return Ret;
	}

	public int getFunctionCallTimeOut()
	{
		return _TimeOut;
	}
	
	public void setFunctionCallTimeOut(int value)
	{
		this._TimeOut = value;
	}

	/**
	 * Reads the field without the lock, so another thread can abort while CallFunction waits.
	 */
	public void AbortFunction()
	{
		if (this.ActiveFunctionCall != null) ActiveFunctionCall.Abort();
	}
	
	/**
	 * Holds ActiveFunctionLock for the whole wait, so concurrent calls run one at a time and only
	 * one call is ever active.
	 */
	public FunctionReturn CallFunction(String FunctionName, ParametersCollection Parameters, String Target)
	{
		FunctionReturn ret;
		boolean bResult = false;
		
		synchronized (ActiveFunctionLock)
		{
			ActiveFunctionCall = new FunctionDef();
			ActiveFunctionCall.Name = FunctionName;
			ActiveFunctionCall.Params = Parameters;
			if (LastFuncID2 == SystemClock.elapsedRealtime())
			{
				LastFuncID++;
			}
			else
			{
				LastFuncID = 1;
				LastFuncID2 = SystemClock.elapsedRealtime();
			}
			ActiveFunctionCall.ID = LastFuncID;
			ActiveFunctionCall.ID2 = LastFuncID2;
			ActiveFunctionCall.StartTime = SystemClock.elapsedRealtime();
			
			Message msg =  new Message(ActiveFunctionCall.toPayload(), 0);
			msg.Target = Target;
			msg.TTl = _TimeOut;
			
			_CoreRun.SendMessage(msg);
			
			ActiveFunctionCall.TimedOut = false;
			
			// Polls every 250 ms; a notify on ActiveFunctionCall wakes it early, and interrupts
			// are ignored.
			do
			{
				try
				{
					synchronized (ActiveFunctionCall)
					{
						ActiveFunctionCall.wait(250);
					}
				}
				catch (InterruptedException e) {}
				
				if (ActiveFunctionCall.Complete || ActiveFunctionCall.Aborted)
				{
					bResult = true;
					break;
				}
				// With the default 300000 and StartTime 10000, the call times out once the clock
				// passes 310000.
				if ((SystemClock.elapsedRealtime() - ActiveFunctionCall.StartTime) > getFunctionCallTimeOut())
				{
					bResult = true;
					ActiveFunctionCall.TimedOut = true;
					break;
				}
				
			}
			while (bResult == false);
			
			// An aborted call returns Returned false and Timedout false.
			ret = new FunctionReturn();
			if (ActiveFunctionCall.Complete)
			{
				ret.Returned = true;
				ret.Return = ActiveFunctionCall.Result;
			}
			else
			{
				ret.Returned = false;
				ret.Timedout = ActiveFunctionCall.TimedOut;
			}
			
			// Cleared so late return messages find no active call and are dropped.
			ActiveFunctionCall = null;
		}
		return ret;
	}
	
	/**
	 * Call payloads after the header read callID~name~params and need at least two '~'; "A~Sum~x"
	 * gives ID "A", name "Sum" and "x" for ParametersCollection.
	 */
	private boolean CheckMessageForFunction(Message msg)
	{
		boolean handled = false;
		
		if (msg.Payload.startsWith(FunctionDef.FunctionHdr))
		{
			handled = true;
			String sTemp = msg.Payload.substring(FunctionDef.FunctionHdr.length());
			// Deal with function
			
			String sCallID = sTemp.substring(0, sTemp.indexOf("~"));
			sTemp = sTemp.substring(sCallID.length() + 1);
			String sFunctionName = sTemp.substring(0, sTemp.indexOf("~"));
			sTemp = sTemp.substring(sFunctionName.length() + 1);

			ParametersCollection Params = new ParametersCollection(sTemp);
			
			// Handle function
			long StartTime = SystemClock.elapsedRealtime();
			String sRet = HandleFunction(sFunctionName, Params, msg.Sender);
			// Replies only if TTL is zero or less, or the handler finished within it: with TTL
			// 300000, a 2000 ms handler gets a reply carrying the same call ID and name.
			if (msg.TTl <= 0 || (SystemClock.elapsedRealtime() - StartTime) <= msg.TTl)
			{
				sRet = FunctionDef.FunctionRetHdr + sCallID + "~" + sFunctionName + "~" + sRet;

				Message Msg = new Message(sRet, 0);
				Msg.Target = msg.Sender;
				Msg.TTl = msg.TTl;
				
				_CoreRun.SendMessage(Msg);
			}
		}
		else if (msg.Payload.startsWith(FunctionDef.FunctionRetHdr))
		{
			handled = true;
			// Deal with returned function
			int Offset = msg.Payload.indexOf("~", FunctionDef.FunctionRetHdr.length());
			String sCallID = msg.Payload.substring(FunctionDef.FunctionRetHdr.length(), Offset);
			Offset = msg.Payload.indexOf("~", Offset + 1);
			msg.Payload = msg.Payload.substring(Offset + 1);
			
			// Local copy, since CallFunction may null the field between the check and the use.
			FunctionDef Call = ActiveFunctionCall;
			if (Call != null)
				if (Call.FullID().equals(sCallID))
					Call.ReceiveResult(msg.Payload);
		}
		
		return handled;
	}
	
	/**
	 * Thirteen digits, each a build field's length mod 10 (a 12-character MODEL gives 2), then '-'
	 * and ANDROID_ID.
	 */
	public static String CreateDID(Context c)
	{
		return ""
				+ android.os.Build.BOARD.length() % 10
				+ android.os.Build.BRAND.length() % 10
				+ android.os.Build.CPU_ABI.length() % 10
				+ android.os.Build.DEVICE.length() % 10
				+ android.os.Build.DISPLAY.length() % 10
				+ android.os.Build.HOST.length() % 10
				+ android.os.Build.ID.length() % 10
				+ android.os.Build.MANUFACTURER.length() % 10
				+ android.os.Build.MODEL.length() % 10
				+ android.os.Build.PRODUCT.length() % 10
				+ android.os.Build.TAGS.length() % 10
				+ android.os.Build.TYPE.length() % 10
				+ android.os.Build.USER.length() % 10 + "-" + android.provider.Settings.Secure.getString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
}
