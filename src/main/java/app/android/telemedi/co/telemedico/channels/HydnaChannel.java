/*
 * A Hydna channel that passes each connect, message, signal and close callback on to a list of
 * ChannelListeners. It also keeps the hash codes of recently recorded keep-alive objects in a
 * bounded FIFO queue so a later hash can be looked up. Connect, close, emit and send each run on a
 * new thread, started only after an isConnected check on the caller's thread, so callers never
 * block and a call in the wrong state does nothing. Connecting and closing clear the keep-alive
 * queue.
 */
package app.android.telemedi.co.telemedico.channels;

import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.domain.AliveObject;

import com.hydna.Channel;
import com.hydna.ChannelCloseEvent;
import com.hydna.ChannelEvent;
import com.hydna.ChannelException;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HydnaChannel extends Channel{
	protected final String LOGTAG = "HydnaChannel";
	private List<ChannelListener> listeners = null;
	private Queue<Integer> keepAliveQueue;
	/**
	 * Public and not final, so changing it changes the cap for every channel. At 5, adding a sixth
	 * element first drops the oldest one.
	 */
	public static int KEEP_ALIVE_MAX_SIZE = 5;
	
	public HydnaChannel(ChannelListener listener){
		this.listeners = new LinkedList<ChannelListener>();
		this.keepAliveQueue = new LinkedList<Integer>();
		// A null listener is not stored, so the list then starts empty.
		if(listener != null){
			this.listeners.add(listener); 
		}
	}

	public Queue<Integer> getKeepAliveQueue() {
		return keepAliveQueue;
	}

	/**
	 * Stores only elem.hashCode(), so two objects with equal hash codes cannot be told apart.
	 */
	public void addKeepAliveHashElement(AliveObject elem){
		if( this.keepAliveQueue.size() >= HydnaChannel.KEEP_ALIVE_MAX_SIZE){
			//Drop the oldest entry to make room
			this.keepAliveQueue.poll();
		}
		this.keepAliveQueue.offer(elem.hashCode());
	}

	/**
	 * Removes entries from the head until the given hash is found or the queue is empty,
	 * discarding every older entry on the way. For example, with [a, b, c], polling b removes a
	 * and b and returns true, leaving [c]. An unknown value empties the queue and returns false.
	 */
	public boolean pollTillKeepAliveElementRemovedOrEndOfQueue(int element){
		//Check for return of element
		boolean containsElement = false;
		while(this.keepAliveQueue.size() > 0 && containsElement!=true){
			containsElement = this.keepAliveQueue.poll().equals(element) ? true : false;
		}
		return containsElement;
	}

	public void addListener(ChannelListener listener){
		this.listeners.add(listener);
	}

	public void removeListener(ChannelListener listener){
		this.listeners.remove(listener);
	}
	
	/**
	 * Removes by position; an index outside the list throws IndexOutOfBoundsException.
	 */
	public void removeListener(int index){
		this.listeners.remove(index);
	}
	
	public void removeListeners(){
		this.listeners.clear();
	}
	
	@Override
	public void onMessage(ChannelEvent messageEvent) {
		super.onMessage(messageEvent);
		try{
			
			// While the channel is closing, listeners get onEndSignal first and then still receive
			// the event through onMessage. An exception from one listener is logged and skips the
			// listeners after it.
			if(this.isClosing()){
				Log.i(LOGTAG, "Hydna channel received endSignal");
				for(ChannelListener listener : this.listeners){
					listener.onEndSignal();
				}
			}
			
			for(ChannelListener listener : this.listeners){
				listener.onMessage(messageEvent);
			}

		}catch(Exception e){
			Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}
	}

	@Override
	public void onClose(ChannelCloseEvent closeEvent) {
		super.onClose(closeEvent);
		// For each listener, onClose comes before onError, which is sent with the close reason
		// only when the close had an error.
		for(ChannelListener listener : this.listeners){
			listener.onClose();
			// A connection lost through an error is reported to the listeners as well
			if(closeEvent.hadError()){
				listener.onError(new ChannelException(closeEvent.getReason()));
			}
		}
	}

	@Override
	public void onConnect(ChannelEvent connectEvent) {
		super.onConnect(connectEvent);
		for(ChannelListener listener : this.listeners){
			listener.onConnect(connectEvent);
		}
	};
	
	@Override
	public void onSignal(ChannelEvent signalEvent) {
		super.onSignal(signalEvent);
		try{
			
			if(this.isClosing()){
				Log.i(LOGTAG, "Hydna channel received endSignal");
				for(ChannelListener listener : this.listeners){
					listener.onEndSignal();
				}
			}
			
			// Signals reach listeners through onMessage, the same callback used for data.
			for(ChannelListener listener : this.listeners){
				listener.onMessage(signalEvent);
			}

		}catch(Exception e){
			Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}
	}

	private void checkChannel(){
	}

	public void gracefullConnect(final String address,final int mode){
		Log.i(LOGTAG, "gracefullConnect to Hydna channel");
		if (!this.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HydnaChannel.this.connect(address, mode);
						// The queue is cleared only after connect returns without an exception.
						HydnaChannel.this.getKeepAliveQueue().clear();
					} catch (Exception e) {
						Log.wtf(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
					}
				}
			}).start();
		}
	}

	public void gracefullClose(){
		Log.i(LOGTAG, "gracefullClose Hydna channel");
		if(this.isConnected()){
		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HydnaChannel.this.close();
						HydnaChannel.this.getKeepAliveQueue().clear();
					} catch (ChannelException e) {
						e.printStackTrace();
					}
					// Listeners are notified on the background thread even if close threw.
					for (ChannelListener listener : HydnaChannel.this.listeners) {
                        listener.onClose();
                    }
				}
			}).start();
		}
	}

	public void forceClose(){
		Log.i(LOGTAG, "forceClose to Hydna channel");
		// Unlike gracefullClose, the queue is cleared at once on the caller's thread, and
		// listeners are not notified here.
		this.getKeepAliveQueue().clear();
			//If the channel is still connected attempt graceful disconnection
		if(this.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HydnaChannel.this.close();
					} catch (ChannelException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public void gracefullEmit(final String message){
		Log.i(LOGTAG, "gracefullEmit to Hydna channel"+message);
		if (this.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HydnaChannel.this.emit(message);
					} catch (Exception e) {
						Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
					}
				}
			}).start();
		}
	}
	
	public void gracefullSend(final String message){
		Log.i(LOGTAG, "gracefullSend to Hydna channel"+message);
		if (this.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HydnaChannel.this.send(message);
					} catch (ChannelException e) {
						Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
					}
				}
			}).start();
		}
	}
}
