/*
 * Base listener that routes error, warning and info message events to their abstract handlers and
 * ignores every other argument type. Subclasses can handle more types in their own switch and hand
 * the rest back here through super.notify.
 */
package com.melrotra.dmx.connector.internal;

public abstract class ConnectorMessageEvent  implements ConnectorEvent {

	public abstract  void OnErrorMessage(ConnectorEventArgument arg);
	
	public abstract  void  OnWarningMessage(ConnectorEventArgument arg);
	
	public abstract  void OnInfoMessage(ConnectorEventArgument arg);	
	
	public void  notify(ConnectorEventArgument arg){
		ConnectorEventArgumentType argType = arg.getConnectEvenArgumentType();
		switch (argType){			
		
			case CONNECTOR_EVENT_ARGUMENT_TYPE_MSG_ERROR:	
				this.OnErrorMessage(arg);
				break;		
				
			case CONNECTOR_EVENT_ARGUMENT_TYPE_MSG_WARNING:	
				this.OnWarningMessage(arg);
				break;				
				
			case CONNECTOR_EVENT_ARGUMENT_TYPE_MSG_INFO:			
				this.OnInfoMessage(arg);
				break;	
		
			default:
				break;
		}
	
	
	}
	
	
	

}
