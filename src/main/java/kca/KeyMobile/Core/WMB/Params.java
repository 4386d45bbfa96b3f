/*
 * Holds app name and version with label and feature settings; the constructor sets display-label
 * defaults and turns off hidden identity and web services.
 */
package kca.KeyMobile.Core.WMB;

public class Params {

	public String DefaultPassword;
	public String UniqueNameLabel;
	public String IdentNameLabel;
	public Boolean IdentNameHidden;
	public Boolean UseWebServices;
	public String AppName;
	public String AppVersion;
	
	public Params(String AppName, String AppVersion){
		this.DefaultPassword = "";
		this.UniqueNameLabel = "Unique Name";
		this.IdentNameLabel = "Identity";
		this.IdentNameHidden = false;
		this.UseWebServices = false;
		this.AppName = AppName;
		this.AppVersion = AppVersion;
	}
	
}
