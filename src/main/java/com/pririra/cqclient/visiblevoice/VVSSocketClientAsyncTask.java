/*
 * Keeps a TLS socket session with a server for the length of a phone call and feeds what the
 * server pushes to a viewer through a Handler. doInBackground opens the socket, sends CONNECT,
 * RECONNECT or DISCONNECT according to the volatile status, and reads chunks that parserPacket
 * reassembles into header-plus-body packets in vector. handlePacketData decodes finished packets
 * and handleCommand acts on them, matching replies against the request IDs held in packetID. Read
 * timeouts drive keepalives and retries, and a lost link goes through reconnectionService. A
 * call-state listener, registered in init, ends the session when the call goes idle.
 */
package com.pririra.cqclient.visiblevoice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientData;
import com.pririra.cqclient.CQServiceData;
import com.pririra.cqclient.R;
import com.pririra.util.CGLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VVSSocketClientAsyncTask extends AsyncTask<Void, VVSServiceData, Boolean> {

	private static final String CQS_TAG = "[CQS]";
	private static final String CQS_SVCCODE_VVS = "VVS";
	/**
	 * Bytes in each packet header; parserPacket needs all of them before it can ask VVSPacketData
	 * for the body length.
	 */
	private static final int HEADER_LEN = 9;
	private static final String PACKET_TYPE_REQUEST = "R";
	private static final String PACKET_TYPE_RESPONSE = "S";
	private static final String DATA_CHARSET = "UTF-8";
	private static final String KEY_STORE_PASSWORD = "<keystore-password>";
	/**
	 * Size of one read; a packet longer than this arrives over several reads and parserPacket
	 * joins the pieces.
	 */
	private static final int MAX_BUFFER_LENGTH = 1024;
	/**
	 * Used when the string port given to the second constructor cannot be parsed.
	 */
	private static final int DEFAULT_PORT = 31100;
	
	private Handler handler = null;
	private Context context = null;
	private String host;
	private int port;
	/**
	 * Volatile because the call-state listener sets it to SOCKET_OPEN_RETRY_COUNT to stop the
	 * open-retry loops from outside the background thread.
	 */
	private volatile int retryCount = 0;
	/**
	 * Keepalives sent since the last successful KEEPALIVE reply; reset there and on every
	 * reconnection.
	 */
	private int keepaliveSendCount = 0;
	/**
	 * Packets in arrival order; only the last one may be incomplete, with a header shorter than
	 * HEADER_LEN or a body still missing bytes.
	 */
	private Vector<VVSPacketData> vector = null;
	/**
	 * IDs of requests written and not yet answered; validPacketID removes one entry per matching
	 * reply.
	 */
	private Vector<String> packetID = null;
	private Socket socket = null;
	private SSLContext sslContext = null;
	private VVSDataBuilder dataBuilder = null;
	private VVSViewerConfig viewConfig = null;
	private InputStream nis;
	private OutputStream nos;
	/**
	 * Read by the background loop and changed by terminateService from the call-state listener,
	 * hence volatile.
	 */
	private volatile VVSSocketClientStatus status;
	private String svcCode;
	/**
	 * Set while handlePacketData runs; the read loop sets read to 0 instead of reading while it is
	 * set.
	 */
	private boolean bHandleData;
	/**
	 * Set once the call goes idle; it suppresses the service-fail toast after the first connect
	 * attempts.
	 */
	private volatile boolean bCallEnd;
	private TelephonyManager telephonyManager;
	/**
	 * When non-null, the next progress update with no data shows this as a toast instead of
	 * disabling the viewer, then clears it.
	 */
	private volatile String toastMessage;
	private VVSSocketClientListener vvsClientListener;

	/**
	 * Raised by terminateService so that the background loop, not the listener's thread, writes
	 * the one DISCONNECT request and then lowers it.
	 */
	private volatile boolean bSendCallEnd;
	/**
	 * Filled by setInfoPushServiceData and read by init, which runs in onPreExecute.
	 */
	private String ipsUrl;
	private String ipsTime;

	// Settings
	private int LIMIT_KEEP_ALIVE_VALID_COUNT;
	
	/**
	 * Socket read timeout in milliseconds; each expiry while a call is active sends a keepalive or
	 * counts a connect retry.
	 */
	private int KEEPALIVE_TIMER;
	
	/**
	 * Read timeouts tolerated while waiting for a CONNECT or RECONNECT reply before the session is
	 * dropped.
	 */
	private int CONNECT_RETRY_COUNT;
	
	/**
	 * Socket open attempts made by doInBackground and by reconnectionService.
	 */
	private int SOCKET_OPEN_RETRY_COUNT;

	/**
	 * Milliseconds slept between socket open attempts and before each reopen.
	 */
	private int SOCKET_CONNECTION_INTERVAL;

	public VVSSocketClientAsyncTask(Handler handler, Context context, String as_host, int ai_port, String svcCode, VVSSocketClientListener vvsClientListener) {
		this.handler = handler;
		this.context = context;
		this.host = as_host;
		this.port = ai_port;
		this.svcCode = svcCode;
		this.vvsClientListener = vvsClientListener;
	}

	/**
	 * A port that fails to parse, null included, falls back to DEFAULT_PORT; for example "abc"
	 * gives 31100.
	 */
	public VVSSocketClientAsyncTask(Handler handler, Context context, String as_host, String as_port, String svcCode, VVSSocketClientListener vvsClientListener) {
		try {
			this.port = Integer.parseInt(as_port);
		} catch (NumberFormatException e) {
			this.port = DEFAULT_PORT;
		}
		this.handler = handler;
		this.context = context;
		this.host = as_host;
		this.svcCode = svcCode;
		this.vvsClientListener = vvsClientListener;
	}
	
	/**
	 * Must be called before execute, because init reads these values while onPreExecute runs.
	 */
	public void setInfoPushServiceData(String url, String time) {
		this.ipsTime = time;
		this.ipsUrl = url;
	}

	@Override
	protected void onPreExecute() {
		// viewConfig is created before init so handleCommand always has a config to fill when the
		// CONNECT reply arrives.
		viewConfig = new VVSViewerConfig();
		init();
	}

	/**
	 * Opens the socket, then loops sending the request the status calls for and reading until the
	 * stream ends, the task is cancelled, or the status becomes DISCONNECTED or CONNECTIONERROR.
	 * Both exits return false, and onPostExecute then tells the listener the service finished.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		CGLog.i(CQS_TAG, "[VARSAsyncTask] doInBackground");
        
		byte[] buf;
        int read = 0;

        CGLog.d(CQS_TAG, "[run] status = " + status.name());
        // With no call in progress and nothing connected yet, the task stops before touching the
        // network.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && status == VVSSocketClientStatus.READY) {
        	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        	return false;
        }

        if (status == VVSSocketClientStatus.READY) {
	        // CONNECT SOCKET
	        retryCount = 0;
	        while(retryCount < SOCKET_OPEN_RETRY_COUNT) {
	        	if (connectionServer(false)) {
	        		// A failed attempt leaves CONNECTIONERROR in status; resetting it to READY
	        		// lets the main loop run and send CONNECT first.
	        		status = VVSSocketClientStatus.READY;
	        		break;
	        	}
	        	
	        	try {
					Thread.sleep(SOCKET_CONNECTION_INTERVAL);
				} catch (InterruptedException e) {
					CGLog.d(CQS_TAG, "[doInBackground] InterruptedException ");
					CGLog.printStackTrace(e);
				}
	        	
	        	retryCount++;
	        }

	        // Network Error
	        CGLog.d(CQS_TAG, "[doInBackground] bCallEnd : " + bCallEnd + ", retryCount : " + retryCount);
	        // The listener sets retryCount to the limit and the loop's increment pushes it one
	        // past, so after a call ends this check fails and no toast appears.
	        if (!bCallEnd && retryCount == SOCKET_OPEN_RETRY_COUNT) {
	        	alertMessage(context.getResources().getString(R.string.VVS_SERVICE_FAIL_MESSAGE));
	        }
        }
        
        // Each pass sends at most one request chosen by status and then reads until the inner loop
        // ends.
        while (!isCancelled() && status != VVSSocketClientStatus.DISCONNECTED && status != VVSSocketClientStatus.CONNECTIONERROR) {
            try {
            	if (!socket.isConnected()) {
            		break;
            	}
            	
            	if (status == VVSSocketClientStatus.READY) 
					sendData(VVSOperationCode.CONNECT);

				if (status == VVSSocketClientStatus.RECONNECT) 
					sendData(VVSOperationCode.RECONNECT);

				// DISCONNECT is written once per terminateService request, because bSendCallEnd is
				// lowered right after.
				if (status == VVSSocketClientStatus.PREDISCONNECT && bSendCallEnd) {
					sendData(VVSOperationCode.DISCONNECT);
					bSendCallEnd = false;
				}

                buf = new byte[MAX_BUFFER_LENGTH];
                //read lenght set
                read = nis.read(buf, 0, buf.length);

                byte temp1Byte = 0x00;
                boolean exist1Byte = false;
                
                // A read of exactly one byte is held back and put in front of the next chunk. For
                // example, 1 byte then 10 bytes are handed to handlePacketData as one 11-byte
                // array.
                while(read != -1) {
					byte[] tmpData = null;

					if (read == 1) {
						temp1Byte = buf[0];
						exist1Byte = true;
					}
					else if (read > 0){
						if (!exist1Byte) {
							CGLog.i(CQS_TAG, "[run] read data length = " + read);
							tmpData = new byte[read];
							System.arraycopy(buf, 0, tmpData, 0, read);
						}
						else {
							CGLog.i(CQS_TAG, "[run] read data length = " + (read + 1));
							tmpData = new byte[read + 1];
							tmpData[0] = temp1Byte;
							System.arraycopy(buf, 0, tmpData, 1, read);

							temp1Byte = 0x00;
							exist1Byte = false;
						}
						handlePacketData(tmpData);
					}
                	
                	// While the socket is open, an end of stream starts a reconnection unless the
                	// session is already DISCONNECTED. A closed or shut-down socket reconnects
                	// straight away, with read set to 0 so the inner loop keeps going.
                	if (!socket.isInputShutdown() && !socket.isClosed()) {
                		if (status == VVSSocketClientStatus.DISCONNECTED) {
                			read = -1;
                		}
                		else if (!bHandleData) {
		                    read = nis.read(buf, 0, buf.length);
		                    if (read == -1 && status != VVSSocketClientStatus.DISCONNECTED)
		                    	reconnectionService();
                		}
                		else
                			read = 0;
                	}
                	else {
                		if (status == VVSSocketClientStatus.DISCONNECTED)
                			read = -1;
                		else {
                			read = 0;
	                    	reconnectionService();
                		}
                	}

                    CGLog.d(CQS_TAG, "[run] read = " + read + ", status = " + status.name());
                }

                // Reaching the end of the stream while a disconnect is pending completes it.
                if (status == VVSSocketClientStatus.PREDISCONNECT)
                	status = VVSSocketClientStatus.DISCONNECTED;

            } catch (SocketTimeoutException e) {
                CGLog.i(CQS_TAG, "[run] SocketTimeoutException , status = " + status.name());
                CGLog.printStackTrace(e);

                // Once the phone is no longer off-hook, the session starts to disconnect. The
                // DISCONNECT is sent only on the first such timeout, and the loop then waits for
                // the reply.
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                	CGLog.d(CQS_TAG,"Call State is not OFFHOOK");
                	if ( status != VVSSocketClientStatus.PREDISCONNECT ) {
                    	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        status = VVSSocketClientStatus.PREDISCONNECT;
        				sendData(VVSOperationCode.DISCONNECT);
                	}
                	continue;
                }
                else {
	                // While a CONNECT or RECONNECT reply is awaited, each timeout counts a retry
	                // and the next pass resends the request. With CONNECT_RETRY_COUNT 3 and a
	                // count starting at 0, three timeouts resend, and the fourth sets
	                // DISCONNECTED.
	                if (status == VVSSocketClientStatus.READY || status == VVSSocketClientStatus.RECONNECT) {
                		if (retryCount < CONNECT_RETRY_COUNT) retryCount++;
                		else status = VVSSocketClientStatus.DISCONNECTED;
                	}
                    else if (status ==  VVSSocketClientStatus.PREDISCONNECT || status == VVSSocketClientStatus.DISCONNECTED) {
                    	status = VVSSocketClientStatus.DISCONNECTED;
                    } else {
	                	sendKeepAlive();
                    }
                }
            } catch (IOException e) {
                CGLog.i(CQS_TAG, "[run] IOException");
                CGLog.printStackTrace(e);
                
                // During a disconnect an I/O error just ends the session; at any other time it
                // triggers a reconnection.
                if (status == VVSSocketClientStatus.PREDISCONNECT || status == VVSSocketClientStatus.DISCONNECTED) {
                	status = VVSSocketClientStatus.DISCONNECTED;
                }
                else {
                	reconnectionService();
                }
            } catch (Exception e) {
                CGLog.i(CQS_TAG, "[run] Exception");
                CGLog.printStackTrace(e);
                
                // Other errors, such as an unparsable operation version in handleCommand, leave
                // status as it is, so the loop reads again.
                if (status ==  VVSSocketClientStatus.PREDISCONNECT) {
                	status = VVSSocketClientStatus.DISCONNECTED;
                }
            }
        }

        CGLog.d(CQS_TAG, "[run] finish~");

        // Unregistering here stops call-state callbacks from touching a task that is finishing.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        
        try {
            if (nis != null) nis.close();
            if (nos != null) nos.close();
            if (socket != null) socket.close();
             
            nis = null;
            nos = null;
            socket = null;
            
			status = VVSSocketClientStatus.DISCONNECTED;

			// With no data, onProgressUpdate shows a pending toast or else disables the viewer.
			publishProgress((VVSServiceData[])null);
        } catch (IOException e) {
            CGLog.printStackTrace(e);
        } catch (Exception e) {
            CGLog.printStackTrace(e);
        }
        
		return false;
	}
	
	@Override
    protected void onProgressUpdate(VVSServiceData... values) {
        CGLog.i(CQS_TAG, "[VARSAsyncTask] onProgressUpdate");
		if (values != null && values[0] != null) {
			sendMessage(VVSConstants.MESSAGE_ENABLE_VIEWER, values[0]);
		}
		else {
			if (toastMessage != null) {
				Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
				toastMessage = null;
			}
			else {
				sendMessage(VVSConstants.MESSAGE_DISABLE_VIEWER);
			}
		}
	}

	@Override
	protected void onCancelled() {
        CGLog.i(CQS_TAG, "[VARSAsyncTask] onCancelled");
	}

	@Override
	protected void onPostExecute(Boolean result) {
        CGLog.i(CQS_TAG, "[VARSAsyncTask] onPostExecute - result : " + result);
		vvsClientListener.onFinishService();
	}

	/**
	 * Clears the packet queues and counters, sets status to READY and registers for call-state
	 * changes. The builder and timing settings are loaded only when CQClientData exists.
	 */
	private void init() {
		if (vector == null)
			vector = new Vector<VVSPacketData>();
		else 
			vector.clear();

		if (packetID == null)
			packetID = new Vector<String>();
		else 
			packetID.clear();   

		bHandleData = false;
		retryCount = 0;
		status = VVSSocketClientStatus.READY;
		keepaliveSendCount = 0;

		// TelephoneManager 얻기
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		CQClientData cqClientData = new CQClientData(context);
		if(cqClientData.exists()) {
			toastMessage = null;
			bCallEnd = false;
			dataBuilder = new VVSDataBuilder(cqClientData, svcCode);
			
			bSendCallEnd = false;
			
			CQServiceData cqServiceData = new CQServiceData(context);
			LIMIT_KEEP_ALIVE_VALID_COUNT = cqServiceData.getVVKeepaliveCount();
			KEEPALIVE_TIMER = cqServiceData.getVVWakeupDelay();
			CONNECT_RETRY_COUNT = cqServiceData.getVVConnectRetryCount();
			SOCKET_OPEN_RETRY_COUNT = cqServiceData.getVVNetworkConnectRetryCount();
			SOCKET_CONNECTION_INTERVAL = cqServiceData.getVVNetworkConnectInterval();

			CGLog.d(CQS_TAG, "LIMIT_KEEP_ALIVE_VALID_COUNT : " + LIMIT_KEEP_ALIVE_VALID_COUNT + ","
					+ "KEEPALIVE_TIMER : " + KEEPALIVE_TIMER + ","
					+ "CONNECT_RETRY_COUNT : " + CONNECT_RETRY_COUNT + ","
					+ "SOCKET_OPEN_RETRY_COUNT : " + SOCKET_OPEN_RETRY_COUNT + ","
					+ "SOCKET_CONNECTION_INTERVAL : " + SOCKET_CONNECTION_INTERVAL);
			
			// While a call is active, hand the info push data to the handler
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				// The payload is JSON built from ipsUrl and ipsTime by makeInfoPushMessage.
				sendMessage(VVSConstants.MESSAGE_INIT_VIEWER, makeInfoPushMessage(ipsUrl, ipsTime));
			}
		}
	}

	/**
	 * Builds the SSLContext once from the BKS key store in the raw resource and caches it for
	 * later reconnects. The password both opens the store and unlocks its keys, and passing null
	 * trust managers leaves server checks to the platform defaults. Any failure is logged and the
	 * method returns null.
	 */
	private SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory sslSocketFactory = null;
		
		try {
			if (this.sslContext != null) {
				sslSocketFactory = this.sslContext.getSocketFactory();
			} else {
				KeyStore keyStore = KeyStore.getInstance("BKS");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				InputStream keyStoreStream = context.getResources().openRawResource(R.raw.vars);
				keyStore.load(keyStoreStream, KEY_STORE_PASSWORD.toCharArray());
				kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());

				this.sslContext = SSLContext.getInstance("SSL");
				this.sslContext.init(kmf.getKeyManagers(), null, null);

				sslSocketFactory = sslContext.getSocketFactory();
			}
		} catch (KeyStoreException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] KeyStoreException");
			CGLog.printStackTrace(e);
		} catch (NoSuchAlgorithmException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] NoSuchAlgorithmException");
			CGLog.printStackTrace(e);
		} catch (CertificateException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] CertificateException");
			CGLog.printStackTrace(e);
		} catch (IOException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] IOException");
			CGLog.printStackTrace(e);
		} catch (KeyManagementException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] KeyManagementException");
			CGLog.printStackTrace(e);
		} catch (UnrecoverableKeyException e) {
			CGLog.i(CQS_TAG, "[createSSLSocketFactory] UnrecoverableKeyException");
			CGLog.printStackTrace(e);
		}
		
		return sslSocketFactory;
	}
	
	/**
	 * Returns null on an unknown host, on any I/O or handshake failure, or when no SSL factory
	 * could be built.
	 */
	private Socket createSocket(boolean useSSL, String host, int port) {
		Socket socket = null;
		try {
			if (!useSSL) {
				socket = new Socket(host, port);
			} else {
				CGLog.d(CQS_TAG, "SSL Socket Create");
				SSLSocketFactory sf = createSSLSocketFactory();
				if (sf == null) {
					CGLog.d(CQS_TAG, "[connectionASCGWServer] socket factory is null");
					return null;
				} 

			    SSLSocket sslSocket = (SSLSocket) sf.createSocket(host, port);
			    // The certificate must be issued for the host, checked as HTTPS checks it.
			    SSLParameters sslParameters = sslSocket.getSSLParameters();
			    // With HTTPS endpoint identification, the handshake fails, and the method returns
			    // null, unless the certificate matches the host.
			    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			    sslSocket.setSSLParameters(sslParameters);
			    // Starting the handshake here makes certificate errors show up now as an
			    // IOException, not on the first read.
			    sslSocket.startHandshake();

			    socket = sslSocket;
			}
			
		} catch (UnknownHostException e) {
			CGLog.d(CQS_TAG, "[connectionServer] UnknownHostException");
			CGLog.printStackTrace(e);
		} catch (IOException e) {
			CGLog.d(CQS_TAG, "[connectionServer] IOException");
			CGLog.printStackTrace(e);
		}
		
		return socket;
	}
	
	/**
	 * Returns true only when a socket is open and both of its streams are available. On
	 * reconnection it first closes the old streams and socket, drops half-built packets and the
	 * keepalive count, and waits SOCKET_CONNECTION_INTERVAL. An interrupt during that wait returns
	 * false. Failures set CONNECTIONERROR, and some of them also count a retry.
	 */
	private boolean connectionServer(boolean bReconnection) {
		boolean result = false;

		CGLog.d(CQS_TAG, "[connectionServer] reconnection = " + bReconnection + ", retry count = " + retryCount);

		if (retryCount >= SOCKET_OPEN_RETRY_COUNT) {
			status = VVSSocketClientStatus.CONNECTIONERROR;
		} else {

			CGLog.d(CQS_TAG, "[connectionServer] host = " + host + ", port = " + port);

			try {
				if (bReconnection) {
					keepaliveSendCount = 0;

					if (vector != null) vector.clear();
	
					if (nis != null) {
						nis.close();
						nis = null;
					}
					if (nos != null) {
						nos.close();
						nos = null;
					}
					if (socket != null) {
						socket.close();
						socket = null;
					}
	
					try {
						Thread.sleep(SOCKET_CONNECTION_INTERVAL);
					} catch (InterruptedException e) {
						CGLog.printStackTrace(e);
						return result;
					}
				}
	
				socket = createSocket(true, host, port);
	
				if (socket == null) {
					status = VVSSocketClientStatus.CONNECTIONERROR;
				} else {
	
					CGLog.d(CQS_TAG, "[connectionServer] is connected : " + socket.isConnected());
					if (!socket.isConnected()) {
						this.nis = null;
						this.nos = null;
						
						retryCount++;
						status = VVSSocketClientStatus.CONNECTIONERROR;
					} else {
						// This timeout turns a silent link into the SocketTimeoutException that
						// drives keepalives in doInBackground.
						socket.setSoTimeout(KEEPALIVE_TIMER);
						socket.setTcpNoDelay(true);

						nis = socket.getInputStream();
						nos = socket.getOutputStream();

						if (nis == null || nos == null) {
							if (socket != null) {
								socket.close();
								socket = null;
							}
						} else {
							result = true;
						}
					}
				}
			} catch (IOException e) {
				CGLog.d(CQS_TAG, "[connectionServer] IOException");
				CGLog.printStackTrace(e);
				
				retryCount++;
				status = VVSSocketClientStatus.CONNECTIONERROR;
			}
		}

		return result;
	}
	
	/**
	 * Appends the bytes to vector as packets. It first completes an unfinished last packet, then
	 * cuts the rest into header and body pieces. Example: the last packet holds 4 header bytes and
	 * 20 new bytes arrive. Five bytes finish the header, and if it declares a 30-byte body, the
	 * other 15 bytes become a partial body.
	 */
	private void parserPacket(byte[] data) {
		if(data != null) {
			int pos = 0;
			int dataLen = data.length;
			int length = 0;
			
			VVSPacketData packetData = null;
			VVSPacketData newPacketData = null;

			byte[] header = new byte[HEADER_LEN];
			
	        int size = vector.size();
	        int nIndex = size - 1;

	        CGLog.d(CQS_TAG, "[parserPacket]" + new String(data));
	        
			// generate VVSPacketData
	        if (!vector.isEmpty()) {
	        	packetData = vector.get(nIndex);
	        	// The last packet stopped inside its header, so the start of this chunk supplies
	        	// the missing header bytes.
	        	if (packetData.getHeader().length < HEADER_LEN) {
	        		byte[] preData = packetData.getHeader();
	        		
	        		int nNewHeaderLen = HEADER_LEN - preData.length;
	        		byte[] newHeader = new byte[HEADER_LEN];

			        System.arraycopy(preData, 0, newHeader, 0, preData.length);
			        System.arraycopy(data, 0, newHeader , preData.length, nNewHeaderLen);
			        pos = nNewHeaderLen;

			        newPacketData = new VVSPacketData();
			        newPacketData.setHeader(newHeader);

			        int nBodyLen = newPacketData.getBodyLength();
					
			        nBodyLen = (nBodyLen > (dataLen - pos))?(dataLen - pos):nBodyLen; 
					byte[] body = new byte[nBodyLen];

			        System.arraycopy(data, pos, body, 0 , nBodyLen);
			        pos += nBodyLen;
			        
			        newPacketData.setBody(body);

			        vector.remove(nIndex);
			        vector.addElement(newPacketData);
					
	        	} else if (packetData.getRemainderLength() > 0) {
	        		byte[] preData = packetData.getBody();
	        		int bodyLen = packetData.getRemainderLength();
	        		bodyLen = (bodyLen > dataLen)?dataLen:bodyLen;
	        		byte[] body = new byte[preData.length + bodyLen];
					
	        		System.arraycopy(preData, 0, body, 0, preData.length);
			        System.arraycopy(data, 0, body, preData.length, bodyLen);
			        pos = bodyLen;

				    newPacketData = new VVSPacketData();
				    newPacketData.setHeader(packetData.getHeader());
				    newPacketData.setBody(body);
			        vector.remove(nIndex);
			        vector.addElement(newPacketData);
				}
	        }
	        
			while (pos < dataLen) {
				length = dataLen - pos;
				
				
				Log.d(CQS_TAG, "pos = " + pos + "" +
						", dataLen = " + dataLen +
						", length = " + length);
				
				newPacketData = new VVSPacketData();
				// Fewer bytes than a header remain, so they are stored as a partial header for the
				// next chunk to finish.
				if (length < HEADER_LEN) {
					// Header 만 생성
					header = new byte[length];
					System.arraycopy(data, pos, header, 0, length);
					newPacketData.setHeader(header);
					vector.addElement(newPacketData);
					return;
				} 

				System.arraycopy(data, pos, header, 0, HEADER_LEN);
				newPacketData.setHeader(header);
				
				int nBodyLen = newPacketData.getBodyLength();
				pos += HEADER_LEN;
				
				byte[] body = null;

				// A body cut off by the end of the chunk is kept partial; pos then passes dataLen
				// and the loop ends.
				if ((pos + nBodyLen) > dataLen) {
					 body = new byte[dataLen - pos];
					 System.arraycopy(data, pos, body, 0 , dataLen - pos);
				} else {
  			        body = new byte[nBodyLen];
			        System.arraycopy(data, pos, body, 0 , nBodyLen);
				}
				newPacketData.setBody(body);
				vector.addElement(newPacketData);

				pos += nBodyLen;
			}
		} else {
			CGLog.d(CQS_TAG, "[parserPacket] data is null");
		}
	}

	/**
	 * Returns true and removes the first entry equal to packet_id. Null, empty or unknown IDs, or
	 * an empty list, return false, so each sent ID can match one reply only.
	 */
	private boolean validPacketID(String packet_id) {
		boolean result = false;
        if(packet_id == null || packet_id.length() == 0) {
        	return result;
        }
        int nIndex = 0;
        
    	int size = packetID.size();
    	String send_packet_id = null;
    	
    	if(size == 0) {
        	return result;
    	} else {
        	for(nIndex = 0; nIndex < size; nIndex++) {
        		send_packet_id = packetID.get(nIndex);
        		
        		if(packet_id.equals(send_packet_id)) {
            		packetID.remove(nIndex);
    				result = true;
    				break;
        		}
        	}
    	}

		return result;
	}
	
	/**
	 * Ignores packets from other services or with a newer operation version, then updates status,
	 * counters or viewer config, or replies, according to the operation.
	 */
	private void handleCommand(VVSData vvsData) {
		
		VVSServiceData svcData = null;
		String resultCode;
		String packetType;
		String serviceType = vvsData.getServiceType();
		int operVer = Integer.valueOf(vvsData.getOperationVersion());
		VVSOperationCode operCode = getOperationCode(vvsData.getOperationCode());
		
		if (!serviceType.equalsIgnoreCase(CQS_SVCCODE_VVS)) {
			return;
		}

		if (operVer > VVSConstants.OPERATION_VERSION_NUMBER) return;
		
		resultCode = vvsData.getResultCode();
		packetType = vvsData.getPacketType();
		
		switch (operCode) {
		case CONNECT:
		case RECONNECT:
			if (!resultCode.equalsIgnoreCase(VVSErrorCode.ERROR_NONE.getCode())) {
				CGLog.i(CQS_TAG, "Connection ERROR~~");
				status = VVSSocketClientStatus.DISCONNECTED;
			} else {
				if (packetType.equalsIgnoreCase(PACKET_TYPE_RESPONSE) && validPacketID(vvsData.getPacketID())) {
					status = VVSSocketClientStatus.CONNECTED;
					retryCount = 0;
					// The viewer config is taken from the first CONNECT reply only; a RECONNECT
					// keeps the earlier settings.
					if (operCode != VVSOperationCode.RECONNECT) {
						CGLog.d(CQS_TAG, "[handleCommand] vvsData\n" + vvsData.toString());
						
						viewConfig.setTransparency(vvsData.getTransparency());
						viewConfig.setHeaderTitle(vvsData.getHeaderTitle());
						viewConfig.setAutoScrollTime(vvsData.getBodyAutoScrollTime()); 
						viewConfig.setBodyFontColor(vvsData.getBodyFontColor());
						viewConfig.setBodyFontSize(vvsData.getBodyFontSize());
						viewConfig.setBodyFontType(vvsData.getBodyFontType());
						viewConfig.setHeaderFontColor(vvsData.getHeaderFontColor());
						viewConfig.setHeaderFontSize(vvsData.getHeaderFontSize());
						viewConfig.setHeaderFontType(vvsData.getHeaderFontType());
					}
				}
			}
			break;
		case SEND:
			// Server pushes count only once connected. The data goes to the UI, and the
			// acknowledgement reuses the server's packet ID, so it is not added to packetID.
			if (status == VVSSocketClientStatus.CONNECTED && packetType.equalsIgnoreCase(PACKET_TYPE_REQUEST)) {
				svcData = new VVSServiceData(); 
				svcData.setConfig(viewConfig);
				svcData.setData(vvsData);
				publishProgress(svcData);
				dataBuilder.setPacketID(vvsData.getPacketID());
				sendData(operCode, false);
			}
			break;
		case DISCONNECT:
			if (packetType.equalsIgnoreCase(PACKET_TYPE_RESPONSE) && validPacketID(vvsData.getPacketID())) {
				if (resultCode.equalsIgnoreCase(VVSErrorCode.ERROR_NONE.getCode())) {
					status = VVSSocketClientStatus.DISCONNECTED;
				}
			}
			break;
		case KEEPALIVE:
			if (packetType.equalsIgnoreCase(PACKET_TYPE_RESPONSE) && validPacketID(vvsData.getPacketID())) {
				if (resultCode.equalsIgnoreCase(VVSErrorCode.ERROR_NONE.getCode())) {
					keepaliveSendCount = 0;
				}
			}
			break;
		case CALLEND:
			// The server ends the call session. The viewer is disabled, the request is
			// acknowledged, and the session waits in PREDISCONNECT for the stream to close.
			if (packetType.equalsIgnoreCase(PACKET_TYPE_REQUEST)) {
				publishProgress((VVSServiceData[])null);
				dataBuilder.setPacketID(vvsData.getPacketID());
				sendData(operCode, false);
				
				status = VVSSocketClientStatus.PREDISCONNECT;
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses the chunk, then takes complete packets from the front of vector in order and stops at
	 * the first whose remainder is not 0. The taken packets are decoded as UTF-8 and handled in
	 * turn.
	 */
	private void handlePacketData(byte[] it_data) {
		bHandleData = true;
		parserPacket(it_data);

		if (!vector.isEmpty()) {
			int commandLen = -1;
			int readPosition = 0;
			int nIndex = 0;
			int packetDataSize = vector.size();
			Vector<VVSData> tmpVector = new Vector<VVSData>();
			while (nIndex < packetDataSize) {
				
				VVSPacketData packetData = vector.get(readPosition);
				Log.d(CQS_TAG, "packetData.getRemainderLength() = " + packetData.getRemainderLength());
				if(packetData.getRemainderLength() > 0 
						|| packetData.getRemainderLength() == -1) {
					break;
				} 
				
				vector.remove(readPosition);
				try {
					VVSData varsData = new VVSData(new String(packetData.getBody(), DATA_CHARSET));
					VVSOperationCode operCode = getOperationCode(varsData.getOperationCode());
					// Only the last SEND of a batch is kept, placed where the first SEND was; for
					// example SEND a, KEEPALIVE, SEND b becomes SEND b, KEEPALIVE.
					if (operCode == VVSOperationCode.SEND) {
						if (commandLen < 0) {
							tmpVector.add(varsData);
							commandLen = nIndex;
						}
						else {
							tmpVector.set(commandLen, varsData);
						}
					}
					else {
						tmpVector.add(varsData);
					}
				} catch (UnsupportedEncodingException e) {}

				nIndex++;
			}

			for (nIndex=0; nIndex < tmpVector.size(); nIndex++) {
				VVSData varsData = tmpVector.get(nIndex);
				handleCommand(varsData);
			}
			
			tmpVector.clear();
			
			bHandleData = false;
		} else {
			bHandleData = false;
		}
	}
	
	/**
	 * Case-insensitive match against the enum names; any other text gives NONE, which
	 * handleCommand ignores.
	 */
	private VVSOperationCode getOperationCode(String opcode) {
		VVSOperationCode operCode = VVSOperationCode.NONE;

		if (opcode.equalsIgnoreCase(VVSOperationCode.CONNECT.name()))
			operCode = VVSOperationCode.CONNECT;
		else if (opcode.equalsIgnoreCase(VVSOperationCode.SEND.name()))
			operCode = VVSOperationCode.SEND;
		else if (opcode.equalsIgnoreCase(VVSOperationCode.DISCONNECT.name()))
			operCode = VVSOperationCode.DISCONNECT;
		else if (opcode.equalsIgnoreCase(VVSOperationCode.KEEPALIVE.name()))
			operCode = VVSOperationCode.KEEPALIVE;
		else if (opcode.equalsIgnoreCase(VVSOperationCode.RECONNECT.name()))
			operCode = VVSOperationCode.RECONNECT;
		else if (opcode.equalsIgnoreCase(VVSOperationCode.CALLEND.name()))
			operCode = VVSOperationCode.CALLEND;

		return operCode;
	}

	/**
	 * Time of day with unpadded milliseconds, so 14:03:07.045 gives "14030745".
	 */
	private String getClientPacketID() {
	    SimpleDateFormat sdf = new SimpleDateFormat("HHmmssS", Locale.getDefault());
	    Date d1 = new Date();
	    String client_packet_id = sdf.format(d1);

		return client_packet_id;
	}

	private void sendData(VVSOperationCode operCode) {
		sendData(operCode, true);
	}
	
	/**
	 * A closed or output-shut socket triggers a reconnection and nothing is sent. Requests get a
	 * fresh client ID that is recorded in packetID to match the reply. Replies use whatever ID the
	 * caller put in the builder. Empty data is not sent, and a write error triggers a
	 * reconnection.
	 */
	private void sendData(VVSOperationCode operCode, boolean bRequest) {
		if (socket.isClosed() || socket.isOutputShutdown()) {
			reconnectionService();
			return;
		}

		String c_packet_id = getClientPacketID();

		if (bRequest)
			dataBuilder.setPacketID(c_packet_id);

		String data = dataBuilder.getData(operCode, bRequest);

		if (data == null || data.length() == 0) return;

		try {
			if (bRequest) this.packetID.addElement(c_packet_id);
			byte[] buffer = data.getBytes(DATA_CHARSET);
			nos.write(buffer);
			nos.flush();
		} catch (UnsupportedEncodingException e) {
			CGLog.d(CQS_TAG, "[sendData] UTF-8 Encoding");
			CGLog.printStackTrace(e);
		} catch (IOException e) {
			CGLog.d(CQS_TAG, "[sendData] OutputStream write");
			CGLog.printStackTrace(e);
			reconnectionService();
		}
	}
	
	private void sendMessage(int what) {
		sendMessage(what, null);
	}

	/**
	 * Does nothing when no handler was given.
	 */
	private void sendMessage(int what, Object obj) {
        CGLog.i(CQS_TAG, "[VVSAsyncTask] sendMessage - handler : " + handler);
		if (handler != null) {
			Message msg = Message.obtain(handler, what, obj);
			handler.sendMessage(msg);
		}
	}

	/**
	 * After LIMIT_KEEP_ALIVE_VALID_COUNT unanswered keepalives the link is rebuilt instead. With a
	 * limit of 3, three timeouts each send one, and the fourth reconnects.
	 */
	private void sendKeepAlive() {
		CGLog.i(CQS_TAG, "[sendKeepAlive] send count : " + keepaliveSendCount);
		if (keepaliveSendCount >= LIMIT_KEEP_ALIVE_VALID_COUNT) {
			reconnectionService();
		} else {
			sendData(VVSOperationCode.KEEPALIVE);
			keepaliveSendCount++;
		}
	}

	/**
	 * Disables the viewer first, then, unless a disconnect is pending, tries up to
	 * SOCKET_OPEN_RETRY_COUNT reopens. Success sets RECONNECT so the main loop sends RECONNECT
	 * next. Exhausting the tries sets DISCONNECTED and queues the network-error toast.
	 */
	private void reconnectionService() {
		// RECONNECT
		CGLog.i(CQS_TAG, "[reconnectionService] status : " + status.name());

		publishProgress((VVSServiceData[])null);

		if (status != VVSSocketClientStatus.PREDISCONNECT) {
			retryCount = 0;
			while(retryCount < SOCKET_OPEN_RETRY_COUNT) {
	        	if (connectionServer(true)) {
	        		status = VVSSocketClientStatus.RECONNECT;
	        		return;
	        	}
	        	
	        	try {
					Thread.sleep(SOCKET_CONNECTION_INTERVAL);
				} catch (InterruptedException e) {
					CGLog.d(CQS_TAG, "[doInBackground] InterruptedException ");
					CGLog.printStackTrace(e);
				}
	        	
	        	retryCount++;
	        }

			status = VVSSocketClientStatus.DISCONNECTED;

			alertMessage(context.getResources().getString(R.string.VVS_NETWORK_ERROR_MESSAGE));
		}
	}

	/**
	 * Acts only on a connected session with an open socket: it disables the viewer, marks the
	 * disconnect and leaves the DISCONNECT write to the background loop.
	 */
	private void terminateService() {
		CGLog.i(CQS_TAG, "[terminateService]");
		if (socket != null && !socket.isInputShutdown() && !socket.isClosed()) {
			if (status == VVSSocketClientStatus.CONNECTED) {
				publishProgress((VVSServiceData[])null);
		    	status = VVSSocketClientStatus.PREDISCONNECT;
		    	bSendCallEnd = true;
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/**
	 * The toast is shown later on the UI thread by onProgressUpdate.
	 */
	private void alertMessage(String message) {
		toastMessage = message;
		publishProgress((VVSServiceData[])null);
	}

	/**
	 * Returns null if JSON building fails; a null url or time is left out, since JSONObject.put
	 * removes a key given null.
	 */
	private String makeInfoPushMessage(String url, String time) {
		String message = null;
		try {
			JSONObject json = new JSONObject();
			json.put(CQClientConstants.VVS_KEY_IPS_URL, url);
			json.put(CQClientConstants.VVS_KEY_IPS_TIME, time);
			message = json.toString();
		} catch(JSONException e) {
			CGLog.printStackTrace(e);
		}
		return message;
	}

	/**
	 * Only the idle state is handled. It marks the call ended, sets retryCount to the limit so
	 * open-retry loops stop, drops any pending toast and asks terminateService to close a
	 * connected session.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state) {
			case TelephonyManager.CALL_STATE_IDLE:
				bCallEnd = true;
				retryCount = SOCKET_OPEN_RETRY_COUNT;
				toastMessage = null;
				
				terminateService();
				break;
			}
		}
	};
}
