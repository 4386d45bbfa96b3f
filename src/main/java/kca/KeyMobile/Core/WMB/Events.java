/*
 * Callback contract for the WMB layer's host: connection-state codes 0 to 5, a status update,
 * named function calls that return a string, and delivered messages reported as handled or not.
 */
package kca.KeyMobile.Core.WMB;

public interface Events 
{
	//State handling
    public final int StatusNotConnected = 0;
    public final int StatusConnected = 1;
    public final int StatusReceiving = 2;
    public final int StatusSending = 3;
    public final int StatusProcessing = 4;
    public final int StatusNotRegistered = 5;

    public String HandleFunction(String FunctionName, ParametersCollection Params, String _ID);
    
    public void ConStateUpdate(Integer StatusCode) ;
    
    //Returns true if the handler handled the message
    public boolean DataReceived(Message Message) ;
}
