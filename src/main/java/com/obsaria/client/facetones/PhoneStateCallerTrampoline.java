/*
 * PhoneStateReceiver subclass whose constructor initialises Library_callHandler with a
 * CallHandlerLibraryCallbacks instance, so each new receiver runs that setup. Every event hook
 * (incoming, outgoing, in-call, post-call, SMS) simply returns false.
 */
package com.obsaria.client.facetones;

import com.obsaria.client.callHandler.Library_callHandler;
import com.obsaria.client.callHandler.PhoneStateReceiver;

public class PhoneStateCallerTrampoline extends PhoneStateReceiver {

	public PhoneStateCallerTrampoline(){
		super();
		Library_callHandler.init(null, true, new CallHandlerLibraryCallbacks());
	}
	@Override
	public boolean onPreIncoming() {
		return false;
	}
	@Override
	public boolean onPostCall() {
		return false;
	}
	@Override
	public boolean onPreOutgoing(String phone, Object caller) {
		return false;
	}
	@Override
	public boolean onSMS(String addr, String phonenbr, boolean showAnimation) {
		return false;
	}
	@Override
	public boolean onIncall() {
		return false;
	}

}
