/*
 * Represents a remote function call. toPayload serialises the header, "ID-ID2", the name and the
 * parameters, separated by "~". ReceiveResult and Abort update the outcome while holding this
 * object's monitor, then call notifyAll so any thread waiting on the object wakes and can check
 * Complete or Aborted.
 */
package kca.KeyMobile.Core.WMB;

public class FunctionDef 
{
	public static final String FunctionHdr = "~@FUNC@~";
	public static final String FunctionRetHdr = "~@FUNCRET@~";
	public static final String FunctionDelimeter = "~";
	
	
	String Name;
	long ID;
	long ID2;
	long StartTime;
	
	ParametersCollection Params;
	
	//Results
	String Result;
	boolean TimedOut;
	boolean Aborted;
	boolean Complete;
	
	
	public void ReceiveResult(String result)
	{
		synchronized (this) 
		{
			//Deal with result
			Result = result;

			//Complete
			Complete = true;
			
			//Notify that have result
			notifyAll();
		}

	}

	public void Abort()
	{
		// Clears Result and Complete, so a woken waiter can tell an abort from a delivered result
		// only through Aborted.
		synchronized (this) 
		{
			//Reset response
			Result = null;
			
			//Complete
			Complete =false;

			//Set aborted
			Aborted = true;
			
			//Notify abort is done
			notifyAll();			
		}

	}
	
	String toPayload()
	{
		//~@FUNC@~ID-ID2~Name~Params~
		
		return 
		FunctionHdr + 
		FullID() +
		FunctionDelimeter + 
		Name +
		FunctionDelimeter +
		Params.toString() +
		FunctionDelimeter;
	}

	
	String FullID()
	{
		// With ID 5, ID2 9 and Name "Ping", the full ID is "5-9", and toPayload gives
		// "~@FUNC@~5-9~Ping~" followed by the parameter text and a final "~".
		return ID + "-" + ID2;
	}    
	
}
