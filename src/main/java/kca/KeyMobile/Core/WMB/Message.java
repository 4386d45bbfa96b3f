/*
 * Builds a message from raw text that is either plain or has a header of tilde-separated
 * name#value parameters between a leading "@@" and the first "@@@", followed by the payload. Both
 * parsing constructors read Sender, TTL and AlertOnAck from that header through
 * ParametersCollection. When Compress is "True", they replace the payload with text unpacked from
 * Base64 zip data. Only headed messages keep the supplied ID; plain text gets ID 0.
 */
package kca.KeyMobile.Core.WMB;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class Message {
	
	 /**
	  * Defaults that every constructor sets first: blank strings, zero numbers, false flag, and
	  * GroupID -1 rather than 0.
	  */
	 Message(){
		 Payload = "";
		 Sender = "";
		 Target = "";
		 AlertOnAck = false;
		 TTl = 0;
		 ID = 0;
		 timeout = 0;
		 GroupID=-1;
		 SortID=0;
	 }
	
	 Message(String initMessage, int ID) {
		Payload = "";
		Sender = "";
		Target = "";
		AlertOnAck = false;
		TTl = 0;
		this.ID = 0;
		timeout = 0;
		GroupID=-1;
		SortID=0;
		if (initMessage.startsWith("@@")) {  //parse command
			int PayloadStart;
			ParametersCollection Params;
			PayloadStart = initMessage.indexOf("@@@");
			Params = new ParametersCollection(initMessage.substring(2, PayloadStart));
			this.Sender = Params.FindValue("Sender");
			try {
				// A missing TTL makes FindValue return "", so parseInt throws and TTl falls back
				// to 0, as it does for any non-numeric value.
				this.TTl = Integer.parseInt(Params.FindValue("TTL"));
			} catch (Exception ex) {
				this.TTl = 0;
			}
			// parseBoolean ignores case; a missing flag gives "" and so false.
			this.AlertOnAck = Boolean.parseBoolean(Params.FindValue("AlertOnAck"));
			this.Payload = initMessage.substring(initMessage.indexOf("@@@") + 3);
			// Parameter names are matched ignoring case, but this value must be exactly "True".
			if (Params.FindValue("Compress").equals("True")) {
				// Payload is Base64 of a zip holding UTF-16LE text; prepend a BOM before decoding
				ByteArrayInputStream stPayload = new ByteArrayInputStream(Base64.decode(this.Payload, android.util.Base64.DEFAULT));
				ZipInputStream zis = new ZipInputStream(stPayload);
			     try
			     {
			    	 StringBuilder dest = new StringBuilder();
			         byte[] bBuffer = new byte[1024];
			         ByteArrayOutputStream Decom = new ByteArrayOutputStream();
			         // Without these two bytes the "UTF-16" charset would assume big-endian order.
			         Decom.write(0xFF);
			         Decom.write(0xFE);
			         // Only the first zip entry is read.
			         zis.getNextEntry();
			         int read; 
			         while ((read = zis.read(bBuffer)) != -1) { 	
			          	 Decom.write(bBuffer, 0, read);
			    	 }
			         dest.append(new String(Decom.toByteArray(), "UTF-16"));
			    	 Decom.close();
			         this.Payload = dest.toString();
			     }
			     catch(Exception e)
			     {
			         // On failure Payload keeps the undecoded Base64 text.
			         e.printStackTrace();
			     }
			     finally
			     {
					try {
						zis.close();
					} catch (IOException e) {

					}
			     }
				
			}
			this.ID = ID;
		} else {
			Payload = initMessage;
			this.Sender = "";
			this.TTl = 0;
			this.ID = 0;
		}
	}
	
	/**
	 * Same parsing as the String constructor, applied to the slice of Source from MsgStart up to
	 * but not including MsgEnd, so a message can be read from inside a larger buffer.
	 */
	Message(StringBuilder Source, int MsgStart, int MsgEnd, int ID){
		int ParamsEnd;
		ParametersCollection Params;
		Payload = "";
		Sender = "";
		Target = "";
		AlertOnAck = false;
		TTl = 0;
		this.ID = 0;
		timeout = 0;
		GroupID=-1;
		SortID=0;
		if (Source.substring(MsgStart, MsgStart+2).equals("@@")){
			// The search starts at MsgStart so that a marker from earlier text in the buffer is
			// not picked up.
			ParamsEnd = Source.indexOf("@@@", MsgStart);
			
			Params = new ParametersCollection(Source.substring(MsgStart+2, ParamsEnd));
			this.Sender = Params.FindValue("Sender");
			try {
				this.TTl = Integer.parseInt(Params.FindValue("TTL"));
			} catch (Exception ex) {
				this.TTl = 0;
			}
			this.AlertOnAck = Boolean.parseBoolean(Params.FindValue("AlertOnAck"));
			this.Payload = Source.substring(ParamsEnd + 3, MsgEnd);
			
			if (Params.FindValue("Compress").equals("True")) {
				// Payload is Base64 of a zip holding UTF-16LE text; prepend a BOM before decoding
				ByteArrayInputStream stPayload = new ByteArrayInputStream(Base64.decode(this.Payload, android.util.Base64.DEFAULT));
				ZipInputStream zis = new ZipInputStream(stPayload);
			     try
			     {
			    	 StringBuilder dest = new StringBuilder();
			         byte[] bBuffer = new byte[1024];
			         ByteArrayOutputStream Decom = new ByteArrayOutputStream();
			         Decom.write(0xFF);
			         Decom.write(0xFE);
			         
			         zis.getNextEntry();
			         int read; 
			         while ((read = zis.read(bBuffer)) != -1) { 	
			          	 Decom.write(bBuffer, 0, read);
			    	 }
			         dest.append(new String(Decom.toByteArray(), "UTF-16"));
			    	 Decom.close();
			         this.Payload = dest.toString();
			     }
			     catch(Exception e)
			     {
			         e.printStackTrace();
			     }
			     finally
			     {
					try {
						zis.close();
					} catch (IOException e) {

					}
			     }
				
			}
			this.ID = ID;
		} else {
			// Plain text: the whole slice becomes the payload.
			Payload = Source.substring(MsgStart, MsgEnd);
			this.Sender = "";
			this.TTl = 0;
			this.ID = 0;
		}
	}

	 public long TTl;
	 public String Sender;
	 public String Target;
	 public int ID;
	 public int SortID;
	 public String Payload;
	 public boolean AlertOnAck;
	 public long timeout;
	 public int GroupID;
}
