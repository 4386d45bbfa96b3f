package kca.KeyMobile.Core.WMB;

import java.util.ArrayList;

/**
 * The Class ParametersCollection.
 */
public class ParametersCollection {  //this allows the format "~Name#Value~OtherName#Value~..."
    
    /**
     * The Function delimeter.
     */
    private final String FunctionDelimeter = "~";  //this is the function delimetre
    
    /**
     * The Class Parameter.
     */
    public class Parameter{
    	
	    /**
	     * The Delimeter.
	     */
	    private final String Delimeter = "#";
    	
    	/** The Name. */
		public String Name;
    	
    	/** The Value. */
		public String Value;
    	
    	/**
		 * Instantiates a new parameter.
		 */
		Parameter(){
    		
    	}
    	
		/**
		 * Instantiates a new parameter.
		 *
		 * @param BaseString the base string
		 */
		Parameter(String BaseString){
    		this.FromString(BaseString);
    	}
    	
    	/**
		 * Instantiates a new parameter.
		 *
		 * @param Name the name
		 * @param Value the value
		 */
		Parameter(String Name, String Value){
    		this.Name = Name;
    		this.Value = Value;
    	}
    	
    	/**
		 * From string.
		 *
		 * @param Source the source
		 * @return true, if successful
		 */
		boolean FromString(String Source){
    		int lIndex;
    		if (Source.indexOf(Delimeter)==-1)
    			return false;
    		else{
	    		lIndex = Source.indexOf(Delimeter);
	    		this.Name = Source.substring(0, lIndex);
	        	this.Value = Source.substring(lIndex + 1, Source.length());
	        	return true;
    		}
    	}
    	
    	/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString(){
    		return this.Name + Delimeter + this.Value;
    	}
    	
    }
    
	/**
	 * Instantiates a new parameters collection.
	 */
	public ParametersCollection(){
    	
    }
    
    /**
     * Instantiates a new parameters collection.
     *
     * @param Value the value
     */
    ParametersCollection(String Value){
    	FromString(Value);
    }


    /**
     * From string.
     *
     * @param Source the source
     */
    public void FromString(String Source){
        String[] Split;
        Parameter parCurrent;
        Split = Source.split(FunctionDelimeter); 
        for (String sCurrent : Split){
        	parCurrent = new Parameter();
			try {
				if (parCurrent.FromString(sCurrent))
					this.Parameters.add(parCurrent);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
        String sOut;
        sOut = "";
        if (Parameters.size()>0){
            for (Parameter curParam : Parameters){
                sOut += FunctionDelimeter;
                sOut += curParam.toString();
            }
        }
        return sOut;
    }
    
    /**
     * The Parameters.
     */
    public ArrayList<Parameter> Parameters = new ArrayList<Parameter>();
    
    /**
     * Find value.
     *
     * @param Name the name
     * @return the string
     */
    public String FindValue(String Name){
    	for (Parameter curParam : Parameters)
    		if (curParam.Name.equalsIgnoreCase(Name)){
    			return curParam.Value;
    		}
    	return "";
    }
    
    /**
     * Adds the param.
     *
     * @param Name the name
     * @param Value the value
     */
    public void AddParam(String Name, String Value){
    	Parameter curParam;
    	curParam = new Parameter();
    	curParam.Name=Name;
    	curParam.Value=Value;
    	Parameters.add(curParam);
    }
}
