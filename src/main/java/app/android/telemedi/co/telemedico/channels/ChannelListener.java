package app.android.telemedi.co.telemedico.channels;

import com.hydna.ChannelEvent;
import com.hydna.ChannelException;

/**
 * Callbacks relayed by HydnaChannel to every registered listener.
 */
public interface ChannelListener {
	/**
	 * Callback invoked upon received data or signals.
	 */
	public void onMessage(ChannelEvent messageEvent);

	/**
	 * Callback invoked upon closed channel.
	 */
	public void onClose();


	/**
	 * Implement this interface to catch exceptions thrown in other threads when receiving data with a channel
	 */
	public void onError(ChannelException e);

	/**
	 * Called when data or a signal arrives while the channel is closing.
	 */
	public void onEndSignal();

	/**
	 * Called after the channel finishes connecting, with the connect event.
	 */
	public void onConnect(ChannelEvent connectEvent);
}
