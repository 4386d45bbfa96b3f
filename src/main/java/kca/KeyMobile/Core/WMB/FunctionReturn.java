/*
 * Holds a function's returned string plus flags for timeout and whether a return arrived.
 */
package kca.KeyMobile.Core.WMB;

public class FunctionReturn 
{
    public String Return;
    public boolean Timedout;
    public boolean Returned;
}
