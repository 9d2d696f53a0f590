package com.melrotra.dmx.connector.internal;

/**
 * Handles the five CDC Cloud event kinds; every other kind goes to ConnectorMessageEvent, which
 * handles the message kinds.
 */
public abstract  class CDCCloudOutputChannelListener  extends ConnectorMessageEvent{
	
	/**
	 * This method is called when the CDC Cloud Input channel plugin attempts to 
	 * process the CDC data obtained from the CDC cloud source.   
	 */
	public  abstract void OnStagingData(ConnectorEventArgument arg);

	/**
	 * This method is called when the CDC Cloud Input channel plugin locally stores the CDC data.
	 */
	public  abstract void OnStagedData(ConnectorEventArgument arg);
	
	/**
	 * This method is called when the CDC Cloud Input channel plugin attempts to 
	 * apply the CDC data to the CDC Cloud target object.   
	 */
	public  abstract void OnApplyingData(ConnectorEventArgument arg);

	/**
	 * This method is called when the CDC Cloud Input channel plugin has applied the CDC data to 
	 * the CDC Cloud target object.   
	 */
	public  abstract void OnAppliedData(ConnectorEventArgument arg);

	
	/**
	 * This method is called when applying the CDC data to 
	 * the CDC Cloud target object reports an error.   
	 */
	public  abstract void OnAppliedError(ConnectorEventArgument arg); 
	
	
	/**
	 * Dispatch is by the argument's own type only; any values attached to the argument are left
	 * for the handlers to read.
	 */
	@Override
	public void notify(ConnectorEventArgument arg) {
		ConnectorEventArgumentType argType = arg.getConnectEvenArgumentType();
		// A null argument type makes this switch throw NullPointerException before any handler
		// runs.
		switch (argType) {

		case CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_STAGING:
			this.OnStagingData(arg);
			break;
		case CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_STAGED:
			this.OnStagedData(arg);
			break;

		case CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLYING:
			this.OnApplyingData(arg);
			break;

		case CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED:
			this.OnAppliedData(arg);
			break;

		case CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED_ERROR:
			this.OnAppliedError(arg);
			break;

		// Message kinds reach OnErrorMessage, OnWarningMessage or OnInfoMessage here; all other
		// kinds are ignored.
		default:
			super.notify(arg);
			break;

		}

	}
}
