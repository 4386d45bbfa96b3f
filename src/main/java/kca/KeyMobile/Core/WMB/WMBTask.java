/*
 * Base for the background connection tasks: it loads stored settings at construction, queues
 * outgoing messages in the database and forwards progress values to the listener as connection
 * states. SendMessage numbers each message from a counter kept under LastID, stores it and wakes
 * threads waiting on the database helper. Being abstract, it leaves doInBackground to subclasses,
 * which also read setting names not handled here through ReadSetting. Progress published by the
 * worker reaches onProgressUpdate on the UI thread and then the listener's ConStateUpdate.
 */
package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;

public abstract class WMBTask extends AsyncTask<Object, Integer, Integer>
{
	protected static final int responseSuccess = 0;
	protected static final int responseAccessDenied = 1;
	protected static final int responseFail = 2;

	protected static final int DataDir_DataRec = 1;
	protected static final int DataDir_DataSent = 2;
	
	protected String _AppName = "";
	protected String _AppVersion = "";
	protected long _LastDataTrans = 0;
	protected int _LastMessageID = 0;
	protected String _DeviceID = "";
	protected boolean _UseAE = false; // use encryption
	/**
	 * _Secs and _Mins are compile-time constants, so using them before their declaration still
	 * gives 5000 and 120000.
	 */
	protected int _LoginTimeout = 5 * _Secs; // 5 secs
	protected long _ResendDelay = 5 * _Secs; // 5 secs
	protected int _PingDelay = 2 * _Mins; // 2 mins
	protected int DisconnectDelay = 0; // when to completely disconnect
	protected int AutoDisconnectDelay = 3 * _Mins; // 3 mins
	protected long _SleepDelayBetweenConnectionAttempts = 100;
	protected long _SleepDelayWhenConnected = 50;
	protected int ConnectionTimeout = 5 * _Secs; // 5 secs
	protected boolean _EnableCompression = true;
	/**
	 * 10 * 1024 = 10240.
	 */
	protected long _CompressAt = 10 * 1024;
	protected final boolean useWakelock = true;

	protected final DataBaseHelper _DBAccess;
	protected Events _listener;
	PowerManager powerManager;
	
	protected static final String MsgPrefix = "@@Msg";
	protected static final String MsgConf = "@@ConfMsg";
	protected static final String MsgCfg = "@@CfgMsg";
	protected static final String MsgPostfix = "@@EndMsg";
	protected static final String NewLine = "\r\n";
	protected static final String PingOut = ">()";
	protected static final String PingBack = "()<";
	
	
	protected static final int _Secs = 1000;
	protected static final int _Mins = 60 * 1000;
	
	protected String _CustomDID;
	
	/**
	 * Called from the constructor before subclass field initializers run, so initializers in those
	 * fields overwrite values stored here.
	 */
	protected abstract void ReadSetting(String Setting, Cursor _DBCursor, int Column);

	public WMBTask(Context context, Events listener, String AppName, String AppVersion, String CustomDID)
	{
		_DBAccess = new DataBaseHelper(context);
		_listener = listener;
		this._AppName = AppName;
		this._AppVersion = AppVersion;
		this._CustomDID = CustomDID;
		// Computed default, replaced below if a DeviceID setting is stored.
		this._DeviceID = WMB.CreateDID(context);
		
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		Cursor mSettings = _DBAccess.getAllSettings();
		// Column 1 holds the name and column 2 the value; boolean settings count only 1 as true.
		if (mSettings.moveToFirst())
			while (!mSettings.isAfterLast())
			{
				if (mSettings.getString(1).equals("DeviceID"))
					_DeviceID = mSettings.getString(2);
				else if (mSettings.getString(1).equals("UseAE"))
					_UseAE = (mSettings.getInt(2) == 1);
				else if (mSettings.getString(1).equals("LoginTimeout"))
					_LoginTimeout = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("ResendDelay"))
					_ResendDelay = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("PingDelay"))
					_PingDelay = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("AutoDisconnectDelay"))
					AutoDisconnectDelay = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("DisconnectDelay"))
					DisconnectDelay = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("SleepDelayBetweenConnectionAttempts"))
					_SleepDelayBetweenConnectionAttempts = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("SleepDelayWhenConnected"))
					_SleepDelayWhenConnected = mSettings.getInt(2);
				else if (mSettings.getString(1).equals("EnableCompression"))
					_EnableCompression = (mSettings.getInt(2) == 1);
				else if (mSettings.getString(1).equals("CompressAt"))
					_CompressAt = mSettings.getInt(2);
				else
					ReadSetting(mSettings.getString(1), mSettings, 2);
				
				mSettings.moveToNext();
			}
		mSettings.close();
	}
	
	private String getSetting(String settingName, String defaultValue)
	{
		return _DBAccess.getSetting(settingName, defaultValue);
	}
	
	protected void setSetting(String Name, String Value)
	{
		_DBAccess.saveSetting(Name, Value);
	}
	
	/**
	 * Read, increment, write: a stored "41" saves and returns 42, and a missing setting starts at
	 * 1.
	 */
	private int GenerateID()
	{
		int _LastMsgID = Integer.parseInt(this.getSetting("LastID", "0"));
		_LastMsgID++;
		setSetting("LastID", String.valueOf(_LastMsgID));
		return _LastMsgID;
	}
	
	/**
	 * False when match is longer than the window: Start 3, End 5 and "abc" gives 3 > 2.
	 */
	protected boolean BufferPtrStartsWith(StringBuilder Buffer, int StartOffset, int EndOffset, String match) throws Exception
	{
		if (match.length() > EndOffset - StartOffset) return false;
		return Buffer.substring(StartOffset, StartOffset + match.length()).startsWith(match);
	}
	
	/**
	 * The ID is taken before the lock; notifyAll must hold _DBAccess's monitor, hence the
	 * synchronized block.
	 */
	public void SendMessage(Message msg)
	{
		msg.ID = GenerateID();
		synchronized (_DBAccess)
		{
			_DBAccess.AddMessage(msg);
			_DBAccess.notifyAll();
		}	
	}

	/**
	 * Only the time is recorded; the direction, host and state are not kept.
	 */
	protected void LogDataTrans(int DataDir, String Host, boolean Connected)
	{
		_LastDataTrans = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Runs on the UI thread and uses only the first published value.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		FireConStateUpdate(progress[0]);
	}
	
	private void FireConStateUpdate(int NewState)
	{
		synchronized (this)
		{
			if (_listener != null) _listener.ConStateUpdate(NewState);
		}
	}
	
}
