/*
 * Gives typed, default-aware read access to a string-to-string property map. get returns raw
 * values, and getBoolean, getInt and getDouble parse them, falling back to the default when the
 * key is absent or the text does not parse. set writes straight into the wrapped map.
 */
package com.melrotra.dmexpress.generic;

import java.io.Serializable;
import java.util.HashMap;

public class DMXProperties implements Serializable
{
    private HashMap<String, String> m_properties;
    static final long serialVersionUID = 8710174206465033578L;

    public DMXProperties( HashMap<String, String> properties)
    {
    	// The map is stored by reference, so set changes the caller's map and the caller's later
    	// changes are seen here.
    	this.m_properties = properties;
    }
    
    /**
     * @param property
     * @return property value
     */
    public String get(String property)
    {
        return m_properties.get(property);
    }
    
    /**
     * This method will return default value if property is not set
     * @param property
     * @param defaultValue
     * @return property value
     */
    public String get(String property, String defaultValue)
    {
        String returnValue = m_properties.get(property);
        if (returnValue == null)
        {
            // The default is used only when the key is absent or mapped to null. An empty string
            // is returned as it is.
            returnValue = defaultValue;
        }
        return returnValue;
    }    

    
    /**
     * @param property property name
     * @param value value
     */
    public void set(String property, String value)
    {
    	m_properties.put(property,value);
    }
    
    /**
     * @param property
     * @param defaultValue
     * @return property value
     */
    public boolean getBoolean(String property, boolean defaultValue)
    {
    	String value = m_properties.get(property);
    	boolean returnValue = defaultValue;
    	if(value != null)
    	{
    		// The comparison ignores case, so "TRUE" and "False" are both accepted. Any other
    		// text, such as "yes", leaves the default in place.
    		if(value.toLowerCase().compareTo("true") == 0)
    		{
    			returnValue = true;
    		}
    		else if(value.toLowerCase().compareTo("false") == 0)
    		{
    			returnValue = false;
    		}    		
    	}
        
        return returnValue;
    }
    
    
    /**
     * Method to return int property value
     * @param property
     * @param defaultValue
     * @return property value
     */    
    public int getInt(String property, int defaultValue)
    {
    	String value = m_properties.get(property);
    	int returnValue = defaultValue;
    	if(value != null)
    	{
	    	try{
	    		// Text that is not a plain integer, such as "12abc", " 12" or a value beyond int
	    		// range, throws NumberFormatException and yields the default.
	    		returnValue = Integer.parseInt(value);
	    	}catch(NumberFormatException nfe)
	    	{
	    		returnValue = defaultValue;
	    	}
    	}
        return returnValue;
    }   
    
    
    /**
     * Method to return double property value
     * @param property
     * @param defaultValue
     * @return property value
     */    
    public double getDouble(String property, double defaultValue)
    {
    	String value = m_properties.get(property);
    	
    	double returnValue = defaultValue;
    	if(value != null)
    	{
	    	try{
	    		// Unparseable text such as "abc" yields the default.
	    		returnValue = Double.parseDouble(value);
	    	}catch(NumberFormatException nfe)
	    	{
	    		returnValue = defaultValue;
	    	}
    	}
        return returnValue;
    }     
}
