/*
 * Keeps one TCP connection to a tracking server and carries NMEA-style sentences over it in both
 * directions. start and connect open the socket on a background thread, optionally run a queued
 * registration step, then launch a reader thread and a writer thread; failures raise status events
 * and can schedule a reconnect whose wait grows threefold up to two minutes. Callers queue
 * outgoing commands in pendingCommands, which the writer drains; for commands that need
 * acknowledgement the writer polls expectedAcks or expectedTunAcks, which the reader fills as
 * $FRRET, $FRERR or tunnelled ACK/NAK sentences arrive. Incoming $FRCMD and $FRSES sentences
 * become TrackerCommands for command subscribers, and tunnelled binary payloads go to the FMI
 * callback or wait in a buffer. Status reaches listeners through event(...), including the
 * manager's own selfWatcher, which reconnects on SOCKET_CLOSED.
 */
package com.obmelio.core.network;

import com.obmelio.core.ServerEndpoint;
import com.obmelio.core.async.ICallback;
import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.garmin.FMIPacket;
import com.obmelio.core.garmin.FMIParser;
import com.obmelio.core.garmin.PacketID;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.nmea.NmeaBuildException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;
import com.obmelio.core.nmea.SentenceParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager implements ISendCommands, ITunnelHandler,
		IFMIServer, IProvideStreams {
	/**
	 * Judges a freshly opened socket as CONNECTED, NOT_AUTHENTICATED or something else; connect
	 * picks its branch from that answer.
	 */
	private final IConnectionInformation connectionInformation;
	private final ILogger logger;
	private static final String logTag = "ConnectionManager";
	/**
	 * Chunk size for each socket read, both in the reader loop and when interpretSentenceParams
	 * must pull more bytes.
	 */
	private static final int BUFFER_SIZE = 2048;
	/**
	 * Replaced on every connect and set to null by disconnect and the reconnect thread; the
	 * reader, writer, connect and reconnect threads all read it.
	 */
	private Socket mainSocket = null;
	private List<IWatchConnectionEvents> eventSubscribers;
	private List<ITrackerCommandHandler> commandSubscribers;
	/**
	 * One-shot registration step: connect runs it and clears it after it succeeds, so later
	 * reconnects skip it; after a failure it stays for the next attempt.
	 */
	private IConnectionSetup connectionSetup;

	public ConnectionManager(ILogger logger,
			IConnectionInformation connectionInformation) {
		this.logger = logger;
		this.connectionInformation = connectionInformation;
		// Threads subscribe and raise events at once, so the lists copy on write.
		this.eventSubscribers = new CopyOnWriteArrayList<IWatchConnectionEvents>();
		this.commandSubscribers = new CopyOnWriteArrayList<ITrackerCommandHandler>();
		this.connectionSetup = null;
		// The reader thread fills the two acknowledgement queues while the writer thread polls
		// them, and any caller thread feeds pendingCommands, hence the concurrent queues.
		this.expectedAcks = new ConcurrentLinkedQueue<Sentence>();
		this.expectedTunAcks = new ConcurrentLinkedQueue<Sentence>();
		this.pendingCommands = new ConcurrentLinkedQueue<OutgoingCommand>();
	}

	/**
	 * True between start and stop; the reconnect countdown and the failure handlers check it
	 * before trying again.
	 */
	private boolean onlineMode;

	public void start(ServerEndpoint endpoint) {
		// Set before connecting so that a failed first attempt already schedules retries.
		this.onlineMode = true;
		this.connect(endpoint);
	}

	public boolean isConnected() {
		// A socket once connected stays so after it is closed, so a closed one counts as not
		// connected.
		if (this.mainSocket != null) {
			return this.mainSocket.isConnected() && !this.mainSocket.isClosed();
		}

		return false;
	}

	public void stop() {
		// Backoff goes back to one second and online mode is cleared before disconnect, so a
		// countdown in progress stops without reconnecting.
		this.onlineMode = false;
		this.reconnectInterval = 1000;
		this.disconnect();
	}

	/**
	 * Reused by the reconnect thread and by selfWatcher, which have no endpoint of their own.
	 */
	private ServerEndpoint lastKnownEndpoint;

	/**
	 * Returns at once; the work runs on a new thread. Any running reader and writer are stopped
	 * first, which also unsubscribes selfWatcher.
	 */
	private void connect(final ServerEndpoint endpoint) {
		this.lastKnownEndpoint = endpoint;
		this.logger
				.v(logTag, "Interrupt socket as part of a connect");
		this.interruptRunningWatcherThreads();

		Thread connectThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Resubscribed on each attempt because interruptRunningWatcherThreads removed
					// it; from here on a SOCKET_CLOSED event brings the connection back.
					subscribe(selfWatcher);

					if (mainSocket != null) {
						mainSocket.close();
					}
					logger.v(logTag,
							"Attempting to open raw socket");
					mainSocket = createOpenSocket(endpoint);
					logger.v(logTag,
							"Opened raw socket");

					// Registration runs before the reader and writer exist, so it has the socket's
					// streams to itself. If it fails, or the socket is null afterwards, a fresh
					// socket is opened so the check below tests a clean connection.
					if (connectionSetup != null) {
						boolean result = connectionSetup
								.performRegistration(ConnectionManager.this);
						if (result) {
							connectionSetup = null;
							event(NetworkStatus.REGISTRATION_COMPLETED);
						}
						if (mainSocket == null || !result) {
							if (mainSocket != null) {
								mainSocket.close();
							}
							mainSocket = createOpenSocket(endpoint);
						}
					}

					// CONNECTED starts the processors, NOT_AUTHENTICATED ends without retrying,
					// and any other answer becomes a ConnectException that retries while online.
					switch (connectionInformation.isSocketConnected(mainSocket)) {
					case CONNECTED:
						// Restarts the 90-second staleness window checked in sendCommand.
						lastAcceptedResponse = new Date();

						// Acknowledgements left from the previous connection would otherwise be
						// matched with commands sent on this one.
						expectedAcks.clear();
						expectedTunAcks.clear();

						incomingProcessor = new IncomingSentenceProcessor();
						incomingThread = new Thread(incomingProcessor);
						logger.v(logTag,
								"Starting IncomingSentenceProcessor");
						incomingThread.start();

						outgoingProcessor = new OutgoingSentenceProcessor();
						outGoingThread = new Thread(outgoingProcessor);
						logger.v(logTag,
								"Starting OutgoingSentenceProcessor");
						outGoingThread.start();

						// Cleared on every outcome of the attempt so that a later failure can
						// schedule another reconnect; attemptReconnect does nothing while the flag
						// is set.
						reconnectionGuard = false;
						logger.v(logTag,
								"Reporting connection established");
						event(NetworkStatus.SOCKET_CONNECTED);
						break;
					case NOT_AUTHENTICATED:
						throw new InvalidCredentialsException(
								"Invalid credentials");
					default:
						throw new ConnectException(
								"TCP connection with server could not be established.");
					}
				} catch (ConnectException ex) {
					reconnectionGuard = false;
					event(NetworkStatus.FAILED_TO_CONNECT);
					logger.v(logTag,
							ex.getMessage());
					if (onlineMode) {
						attemptReconnect();
						logger.v(logTag,
								"Connection failed with ConnectException retrying.");
					} else {
						logger.v(logTag,
								"Connection failed with ConnectException not retrying.");
					}
				} catch (InvalidCredentialsException e) {
					// Credential failures raise INVALID_CREDENTIALS and do not call
					// attemptReconnect.
					reconnectionGuard = false;
					event(NetworkStatus.INVALID_CREDENTIALS);
					logger.v(logTag,
							"Invalid credentials. Stopping connection retries");
				} catch (IOException e) {
					reconnectionGuard = false;
					event(NetworkStatus.CONNECTION_ERROR);
					logger.v(logTag,
							e.getMessage());
					if (onlineMode) {
						attemptReconnect();
						logger.v(logTag,
								"Connection failed with IOException retrying.");
					} else {
						logger.v(logTag,
								"Connection failed with IOException not retrying.");
					}

				}
			}

		});
		connectThread.start();
	}

	/**
	 * Stops the processors before closing the socket. selfWatcher is unsubscribed by then, so the
	 * SOCKET_CLOSED raised here does not start a new connection.
	 */
	private void disconnect() {
		this.interruptRunningWatcherThreads();
		if (this.mainSocket != null) {
			try {
				this.mainSocket.close();
			} catch (IOException e) {
				logger.e(logTag,
						e.getMessage());
			}
			this.mainSocket = null;
		}

		this.event(NetworkStatus.SOCKET_CLOSED);
	}

	/**
	 * Each call wraps the socket stream in a new BufferedInputStream. Failures come back as null
	 * rather than as an exception, and callers treat null as a dead socket.
	 */
	public BufferedInputStream getInputStream() {
		if (this.mainSocket == null || !this.mainSocket.isConnected()) {
			logger.v(logTag,
					"Asked for InputStream but could not return (no socket)");			
			return null;
		}
		try {
			return new BufferedInputStream(this.mainSocket.getInputStream());
		} catch (IOException e) {
			logger.v(logTag,
					"Asked for InputStream but could not return (io error)");			
			logger.e(logTag, e.getMessage());
			return null;
		} catch (NullPointerException ex) {
			logger.v(logTag,
					"Asked for InputStream but got NullPointerException");			
			logger.e(logTag, ex.getMessage());
			return null;
		}
	}

	/**
	 * Each call builds a new BufferedOutputStream, so bytes written through one wrapper must be
	 * flushed before it is dropped.
	 */
	public BufferedOutputStream getOutputStream() {
		if (this.mainSocket == null || !this.mainSocket.isConnected()) {
			logger.v(logTag,
					"Asked for OutputStream but could not return (no socket)");					
			return null;
		}
		try {
			return new BufferedOutputStream(this.mainSocket.getOutputStream());
		} catch (IOException e) {
			logger.v(logTag,
					"Asked for OutputStream but could not return (io error)");			
			logger.e(logTag, e.getMessage());
			return null;
		} catch (NullPointerException ex) {
			logger.v(logTag,
					"Asked for OutputStream but could not return (null pointer)");					
			logger.e(logTag, ex.getMessage());
			return null;
		}
	}

	/**
	 * Used at the next connect, not on the current socket.
	 */
	public void queueConnectionSetup(IConnectionSetup setup) {
		this.connectionSetup = setup;
	}

	private String sanitiseIpAddress(String hostname) {
		return hostname.replace("http://", "").replace("https://", "");
	}

	/**
	 * Returns null when the hostname is null or empty or the port is 0. Connecting waits at most
	 * 10 seconds, and the 20-second read timeout makes a silent socket throw during read instead
	 * of blocking forever.
	 */
	private Socket createOpenSocket(ServerEndpoint endpoint) throws IOException {
		this.logger.v(logTag, "Creating fresh socket.");
		if (endpoint == null || endpoint.getHostname() == null
				|| endpoint.getHostname().isEmpty() || endpoint.getPort() == 0) {
			this.logger.v(logTag,
					"Could not create fresh socket, no endpoint provided.");
			return null;
		}

		Socket socket = new Socket();

		SocketAddress socketAddress = new InetSocketAddress(
				this.sanitiseIpAddress(endpoint.getHostname()),
				endpoint.getPort());
		socket.connect(socketAddress, 10000);
		socket.setSoTimeout(20000);

		this.logger.v(logTag,
				"Finished creating fresh socket.");

		return socket;
	}

	/**
	 * Set when a reconnect has been scheduled and cleared by the connect thread, so at most one
	 * countdown runs at a time.
	 */
	boolean reconnectionGuard = false;

	/**
	 * Synchronized so that checking and setting the guard happen as one step. The countdown uses
	 * the current interval and only then grows it: at 1000 ms, progress values 0 and 1000 both
	 * pass the loop test, giving two RECONNECT_INTERVAL events about two seconds apart. The
	 * interval then goes 1000, 3000, 9000, 27000, 81000 and is capped at 120000.
	 */
	private synchronized void attemptReconnect() {
		if (this.reconnectionGuard) {
			return;
		}

		this.reconnectionGuard = true;

		Thread reconnectionThread = new Thread(new Runnable() {
			public void run() {
				try {
					event(NetworkStatus.SOCKET_RECONNECTING);
					int progress = 0;
					while (progress <= reconnectInterval && onlineMode) {
						Map<String, String> values = new HashMap<String, String>();
						values.put("TotalTime",
								Integer.toString(reconnectInterval));
						values.put("CurrentTime", Integer.toString(progress));
						event(NetworkStatus.RECONNECT_INTERVAL, values);
						Thread.sleep(1000);
						progress += 1000;
					}

					// If stop ran during the countdown, online mode is off and nothing reconnects.
					if (onlineMode) {
						if (reconnectInterval != 120000) {
							reconnectInterval = reconnectInterval * 3;
							if (reconnectInterval > 120000) {
								reconnectInterval = 120000;
							}
						}

						interruptRunningWatcherThreads();
						if (mainSocket != null) {
							try {
								mainSocket.close();
							} catch (IOException e) {
								logger.e(
										logTag, e.getMessage());
							}
							mainSocket = null;
						}
						connect(lastKnownEndpoint);
					}
				} catch (InterruptedException e) {
					logger.v(logTag,
							e.getMessage());
				}
			}

		});
		reconnectionThread.start();
	}

	/**
	 * selfWatcher is removed first so that tearing down the connection cannot trigger an immediate
	 * reconnect through it.
	 */
	private void interruptRunningWatcherThreads() {
		this.unsubscribe(this.selfWatcher);

		this.logger
				.v(logTag,
						"Checking for in/out processors and threads to close");
		if (this.incomingProcessor != null) {
			// The ended flag is set before the socket is closed. A reader blocked in read wakes
			// with an exception, sees the flag and exits; Thread.interrupt alone does not unblock
			// socket I/O.
			this.incomingProcessor.end();
			this.incomingProcessor = null;
			try {
				if (this.mainSocket != null && this.mainSocket.isConnected()) {
					this.mainSocket.close();
				}
			} catch (IOException e) {
				this.logger.w(logTag,
						e.getMessage());
			}
			this.logger
					.v(logTag,
							"Killed current incoming processor");
		}
		if (this.incomingThread != null) {
			this.incomingThread.interrupt();
			this.incomingThread = null;
			this.logger
					.v(logTag,
							"Killed current incoming hosting thread");
		}
		if (this.outgoingProcessor != null) {
			this.outgoingProcessor.end();
			this.outgoingProcessor = null;
			try {
				if (this.mainSocket != null && this.mainSocket.isConnected()) {
					this.mainSocket.close();
				}
			} catch (IOException e) {
				this.logger.w(logTag,
						e.getMessage());
			}
			this.logger
					.v(logTag,
							"Killed current outgoing processor");
		}
		if (this.outGoingThread != null) {
			this.outGoingThread.interrupt();
			this.outGoingThread = null;
			this.logger.v(logTag,
					"Killed current outgoing hosting thread");
		}

		if (this.fmiThread != null) {
			this.fmiThread.interrupt();
			this.fmiThread = null;
		}
	}

	private IProcessIncomingSentences incomingProcessor;
	private Thread incomingThread;
	private IProcessOutgoingSentences outgoingProcessor;
	private Thread outGoingThread;

	/**
	 * Wraps the raw bytes as binary field 1 of a $FRTUN sentence. If an acknowledgement is
	 * required, the writer waits on expectedTunAcks. Build failures are logged, not thrown, and
	 * the callback discards the result.
	 */
	public void send(byte[] message, boolean requiresAck, String tag) {
		SentenceBuilder scriptSentence = new SentenceBuilder();
		try {
			scriptSentence.setCommand("$FRTUN");
			scriptSentence.setBinaryField(1, message);
			Sentence sentence = scriptSentence.toSentence();
			this.sendCommand(new OutgoingCommand(sentence, requiresAck,
					new ICallback() {
						@Override
						public void completed(boolean success, String message,
								String messageType) {
							completed(success);
						}

						@Override
						public void completed(boolean success) {

						}
					}));
		} catch (UnsupportedEncodingException e) {
			this.logger.e(logTag, e.getMessage());
		} catch (InvalidEndpointException ex) {
			this.logger.e(logTag, ex.getMessage());
		} catch (NmeaBuildException ex) {
			this.logger.e(logTag, ex.getMessage());
		}
	}

	/**
	 * First-in first-out, drained one command at a time by the writer. connect does not clear it,
	 * so commands queued while offline go out once a writer runs.
	 */
	private final Queue<OutgoingCommand> pendingCommands;

	/**
	 * Only queues the command; the writer thread does the sending. If nothing has arrived for more
	 * than 90 seconds, for example last response at t and a call at t+91 s, a reconnect is
	 * scheduled first, even for a null command, and the command is still queued.
	 */
	public void sendCommand(OutgoingCommand outgoingCommand)
			throws InvalidEndpointException {
		Date now = new Date();

		if (now.getTime() - this.lastAcceptedResponse.getTime() > 90000) {
			this.attemptReconnect();
		}

		if (outgoingCommand == null) {
			return; // can't send nothing...
		}

		this.pendingCommands.offer(outgoingCommand);

		try {
			this.logger
					.v(logTag,
							"Sending --> Dispatching: "
									+ outgoingCommand.getSentence().getCommand());
		} catch (UnsupportedEncodingException ex) {
		}
	}

	/**
	 * $FRRET carries the transaction id in field 1 and the identifier in field 2, the same layout
	 * the reader takes from an incoming $FRCMD. It is sent without asking for an acknowledgement
	 * of its own.
	 */
	private void trySendAck(String identifier, String transactionId) {
		try {
			SentenceBuilder sb = new SentenceBuilder();
			sb.setCommand("$FRRET");
			sb.setField(1, transactionId);
			sb.setField(2, identifier);

			this.sendCommand(new OutgoingCommand(sb.toSentence(), false, null));
		} catch (InvalidEndpointException ex) {
			this.logger
					.e(
							logTag,
							"Tried to send ACK with no valid server provided");
		} catch (NmeaBuildException ex) {
			this.logger.e(logTag,
					"Tried to send malformed ACK");
		} catch (UnsupportedEncodingException e) {
			this.logger
					.e(logTag,
							"Tried to send UTF8 ACK on device with no UTF8 support");
		}
	}

	/**
	 * Same layout as trySendAck but with $FRERR; the reader passes the rejected sentence's command
	 * name as the identifier.
	 */
	private void trySendNak(String identifier, String transactionId) {
		try {
			SentenceBuilder sb = new SentenceBuilder();
			sb.setCommand("$FRERR");
			sb.setField(1, transactionId);
			sb.setField(2, identifier);

			this.sendCommand(new OutgoingCommand(sb.toSentence(), false, null));
		} catch (InvalidEndpointException ex) {
			this.logger
					.e(
							logTag,
							"Tried to send NAK with no valid server provided");
		} catch (NmeaBuildException ex) {
			this.logger.e(logTag,
					"Tried to send malformed NAK");
		} catch (UnsupportedEncodingException e) {
			this.logger
					.e(logTag,
							"Tried to send UTF8 NAK on device with no UTF8 support");
		}
	}

	/**
	 * Shares the object's lock with setCallback, so a payload cannot slip between the buffer
	 * replay and the switch to direct delivery.
	 */
	public synchronized void handleBinaryData(byte[] buffer) {
		if (this.fmiCallback != null) {
			this.fmiCallback.receive(buffer);
		} else {
			this.fmiBuffer.add(buffer);
		}
	}

	/**
	 * Writer loop run on its own thread; only end() stops it, and it also returns on a dead
	 * stream, an acknowledgement timeout or a write error.
	 */
	public class OutgoingSentenceProcessor implements IProcessOutgoingSentences {
		private final String logTag = "OutgoingSentenceProcessor";

		private final int listenTimeout = 10;
		private boolean ended;

		public OutgoingSentenceProcessor() {
			ended = false;
			logger
					.v(logTag,
							"Creating new OutgoingSentenceProcessor");
		}

		public void run() {
			try {
				while (this.ended == false) {
					try {
						// A fresh wrapper is taken on each pass; the flush after every command
						// pushes all bytes out before that wrapper is dropped.
						BufferedOutputStream os = getOutputStream();
						// A null stream means the socket is gone; the writer ends without
						// scheduling a reconnect.
						if (os == null) {
							logger
									.v(
											logTag,
											"Tried to run an OutgoingSentenceProcessor against a dead socket.");
							return;
						}

						OutgoingCommand outgoingCommand = pendingCommands
								.poll();

						// Idle polling every 100 ms, since the queue does not block.
						if (outgoingCommand == null) {
							Thread.sleep(100);
							continue;
						}

						// All sentences of one command are written back to back and flushed once.
						for (int i = 0; i < outgoingCommand.sentences
								.size(); i++) {
							os.write(outgoingCommand.sentences.get(i).toByteArray());
						}

						os.flush();
						logger
								.v(
										logTag,
										"Sending --> Sent: "
												+ outgoingCommand.getSentence()
														.getCommand());

						event(NetworkStatus.COMMAND_SENT, outgoingCommand
								.getSentence().getCommand());

						// Whatever sits at the head of the matching queue is taken, with no check
						// of transaction id, so replies pair with commands by arrival order. The
						// wait is at most 40 empty polls of 500 ms, about 20 seconds.
						if (outgoingCommand.requiresAck) {
							boolean ackMonitorFlag = false;
							int monitoringPeriod = 0;
							// poll for the ACK/NAK up to 40 times, 500ms apart
							while (ackMonitorFlag == false
									&& mainSocket != null
									&& mainSocket.isConnected()
									&& monitoringPeriod < 40
									&& !Thread.currentThread().isInterrupted()) {
								Sentence submittedAckSentence = null;
								// Tunnelled commands take replies only from the tunnel queue, so a
								// $FRRET for a text command cannot be consumed by a tunnel command
								// or the other way round.
								if (outgoingCommand.getSentence().getCommand()
										.equals("$FRTUN")) {
									submittedAckSentence = expectedTunAcks
											.poll();
								} else {
									submittedAckSentence = expectedAcks.poll();
								}

								if (submittedAckSentence == null) {
									monitoringPeriod++;
									try {
										Thread.sleep(500);
									} catch (InterruptedException ex) {
										logger
												.v(
														logTag,
														"OutgoingSentenceProcessor was interrupted due to disconnection.");
									}
									// wait another 500ms
								} else {
									ackMonitorFlag = true;
									logger
											.v(
													logTag,
													"Found ACK/NAK for: "
															+ outgoingCommand
																	.getSentence()
																	.getCommand());
									try {
										// $FRERR reports rejection and passes fields 1 and 2 to
										// the callback; $FRRET reports success. For $FRTUN the
										// reader only queues sentences whose packet is ACK or NAK,
										// so one of those two branches runs.
										if (submittedAckSentence.getCommand()
												.equals("$FRERR")) {
											event(
													NetworkStatus.COMMAND_REJECTED,
													submittedAckSentence
															.getField(2));
											if (outgoingCommand.callback != null) {
												outgoingCommand.callback
														.completed(
																false,
																submittedAckSentence
																		.getField(1),
																submittedAckSentence
																		.getField(2));
											}
										} else if (submittedAckSentence
												.getCommand().equals("$FRRET")) {
											event(
													NetworkStatus.COMMAND_ACCEPTED,
													submittedAckSentence
															.getField(2));
											if (outgoingCommand.callback != null) {
												outgoingCommand.callback
														.completed(true);
											}
										} else if (submittedAckSentence
												.getCommand().equals("$FRTUN")) {
											FMIParser fmiParser = new FMIParser();
											fmiParser
													.write(submittedAckSentence
															.getBinaryField(1));
											FMIPacket packet = fmiParser
													.nextPackage();
											PacketID id = packet.getPacketID();
											if (id == PacketID.ACK) {
												if (outgoingCommand.callback != null) {
													outgoingCommand.callback
															.completed(true);
												}
											} else if (id == PacketID.NAK) {
												if (outgoingCommand.callback != null) {
													outgoingCommand.callback
															.completed(false);
												}
											}
										}
									} catch (UnsupportedEncodingException ex) {
										logger
												.e(
														logTag,
														ex.getMessage());

										if (outgoingCommand.callback != null) {
											outgoingCommand.callback
													.completed(false);
										}
									}
								}
							}

							// On timeout the callback gets false, then the writer schedules a
							// reconnect and ends unless it was already told to stop.
							if (ackMonitorFlag == false) {
								if (outgoingCommand.callback != null) {
									outgoingCommand.callback.completed(false);
								}

								// we didnt get ack within 20 seconds
								if (this.ended == false) {
									logger
											.v(
													logTag,
													"No ACK/NAK found for "
															+ outgoingCommand
																	.getSentence()
																	.getCommand()
															+ " after 20 seconds. Reconnecting");
									attemptReconnect();
									return;
								}
							}
						}
					} catch (InterruptedException e) {
						logger
								.v(
										logTag,
										"No outgoing messages queued in last 10 seconds. Retrying");
					}
				}
			} catch (IOException e) {
				if (e.getMessage() != null) {
					logger.v(logTag,
							e.getMessage());
					if (onlineMode) {
						attemptReconnect();
					}
				}
			}
		}

		public void end() {
			this.ended = true;
		}
	}

	/**
	 * Reader loop run on its own thread, turning socket bytes into sentences and dispatching each
	 * one.
	 */
	public class IncomingSentenceProcessor implements IProcessIncomingSentences {
		private final String logTag = "IncomingSentenceProcessor";
		private boolean ended = false;

		public IncomingSentenceProcessor() {
			logger
					.v(logTag,
							"Creating new IncomingSentenceProcessor");
		}

		/**
		 * Partial sentences stay inside the parser between reads and are completed by later
		 * chunks.
		 */
		public void run() {
			SentenceParser parser = new SentenceParser();

			// checksums are optional on incoming sentences
			parser.setChecksumMandatory(false);

			// One stream for the whole connection: a new buffered wrapper each round would drop
			// the bytes the last one had read ahead.
			BufferedInputStream is = getInputStream();
			while (this.ended == false) {
				if (is == null) {
					logger
							.v(
									logTag,
									"Tried to run an IncomingSentenceProcessor against a dead socket.");
					return;
				}

				byte[] buffer = new byte[BUFFER_SIZE];
				try {
					// Blocks for up to the 20-second socket timeout; a timeout arrives as an
					// IOException, is logged below and the loop reads again.
					int read = is.read(buffer);

					// A processor ended while blocked in read exits here without handling data or
					// reconnecting.
					if (this.ended == true) {
						return;
					}

					if (read == -1) {
						logger.v(logTag,
								"TCP InputStream is offline");
						if (this.ended == true) {
							return;
						}
						attemptReconnect();
						return;
					} else if (reconnectInterval != 1000) {
						reconnectInterval = 1000;
					}

					logger
							.v(logTag,
									"Receiving <-- Buffer size: "
											+ Integer.toString(read));

					parser.write(buffer, 0, read);
					Sentence nextSentence = parser.nextSentence();

					// nextSentence is null when the chunk held no complete sentence; the catch
					// absorbs the resulting failure of this log line.
					try {
						logger.v(logTag,
								"Receiving <-- Command name: "
										+ nextSentence.getCommand());
					} catch (Exception ex) {
					}

					// Handled $FRCMD sentences are acknowledged with identifier field 2 and
					// transaction field 1; other handled types get no reply; any unhandled
					// sentence gets a $FRERR naming its command.
					while (nextSentence != null) {
						if (this.attemptToHandleSentence(is, nextSentence,
								parser)) {
							if (nextSentence.getCommand().equals("$FRCMD")) {
								trySendAck(nextSentence.getField(2),
										nextSentence.getField(1));
							}
						} else {
							logger
									.w(logTag,
											"["
													+ new Date()
															.toLocaleString()
													+ "] Sentence was not handled by the subscriber registry: "
													+ nextSentence.toString());
							trySendNak(nextSentence.getCommand(),
									nextSentence.getField(1));
						}
						nextSentence = parser.nextSentence();
					}
				} catch (IOException ex) {
					if (ex.getMessage() != null) {
						logger.v(logTag,
								ex.getMessage());

					}
				}
			}
		}

		/**
		 * Routes the reply to the queue the writer polls for that kind of command.
		 */
		private void submitAck(Sentence nextSentence) {
			try {
				if (nextSentence.getCommand().equals("$FRTUN")) {
					expectedTunAcks.offer(nextSentence);
				} else {
					expectedAcks.offer(nextSentence);
				}
				logger
						.v(
								logTag,
								"Submitted ACK/NAK for: "
										+ nextSentence.getCommand());
			} catch (UnsupportedEncodingException ex) {
			}
		}

		/**
		 * Any sentence refreshes lastAcceptedResponse, even one of unknown type. $FRERR, $FRRET
		 * and parsable $FRTUN return true. For $FRSES and $FRCMD every subscriber that claims the
		 * command is called, and the result of the last one wins: if the first returns true and
		 * the second false, the sentence counts as unhandled.
		 */
		private boolean attemptToHandleSentence(BufferedInputStream stream,
				Sentence nextSentence, SentenceParser sentenceParser)
				throws IOException {
			lastAcceptedResponse = new Date();

			boolean handled = false;
			TrackerCommand command = null;

			if (nextSentence.getCommand().equals("$FRSES")) {
				logger.v(logTag,
						"Incoming login");
				command = new TrackerCommand("Login", CommandDirection.Incoming,
						null);
			} else if (nextSentence.getCommand().equals("$FRCMD")) {
				logger
						.v(logTag,
								"Incoming command, "
										+ nextSentence.getField(2));
				Map<String, String> params = this.interpretSentenceParams(
						stream, nextSentence, sentenceParser);
				command = new TrackerCommand(nextSentence.getField(2),
						CommandDirection.Incoming, params);
			} else if (nextSentence.getCommand().equals("$FRTUN")) {
				logger.v(logTag,
						"Incoming command, "
								+ nextSentence.getField(0));
				FMIParser fmiParser = new FMIParser();
				fmiParser.write(nextSentence.getBinaryField(1));

				FMIPacket packet = fmiParser.nextPackage();
				if (packet != null) {
					PacketID id = packet.getPacketID();
					if (id == PacketID.ACK || id == PacketID.NAK) {
						submitAck(nextSentence);
					}

					// Every parsable tunnel payload goes to the FMI side, including the ACK and
					// NAK packets queued above.
					handleBinaryData(nextSentence.getBinaryField(1));
					return true;
				} else {
					return false;
				}
			} else if (nextSentence.getCommand().equals("$FRERR")) {
				logger.e(logTag,
						"Error: " + nextSentence.getField(1) + ", "
								+ nextSentence.getField(2));
				submitAck(nextSentence);
				return true;
			} else if (nextSentence.getCommand().equals("$FRRET")) {
				logger.v(logTag,
						"Incoming return values for "
								+ nextSentence.getField(2) + " ("
								+ nextSentence.getField(4) + ")");
				submitAck(nextSentence);
				// The returned map is unused here, but in nmea mode the call consumes the
				// following $FRVAL sentences so the loop does not dispatch them on their own.
				this.interpretSentenceParams(stream, nextSentence,
						sentenceParser);

				return true;
			}

			if (command == null) {
				logger.w(logTag,
						"Incoming TCP sentence was not of a recognised type.");
			} else {
				for (ITrackerCommandHandler commandHandler : commandSubscribers) {
					if (commandHandler.doesHandleCommand(command)) {
						handled = commandHandler.handle(command);
					}
				}
			}

			return handled;
		}

		/**
		 * Field 3 selects the mode, compared without regard to case. In inline mode, or when field
		 * 3 is empty, fields from index 4 on are keyed by their index: seven fields give keys "4",
		 * "5" and "6", and five or fewer give null. In nmea mode field 4 is a count n and the next
		 * n sentences are read. Any other mode returns null.
		 */
		private Map<String, String> interpretSentenceParams(
				BufferedInputStream stream, Sentence nextSentence,
				SentenceParser parser) throws IOException {
			if (nextSentence.getField(3) == null) {
				return null;
			}

			boolean inlineParams = nextSentence.getField(3).toLowerCase()
					.equals("inline");
			if (inlineParams || nextSentence.getField(3).isEmpty()) {
				// parameters are carried in the remaining fields of the sentence
				int amountParamsSent = nextSentence.getFieldCount();
				if ((amountParamsSent - 4) > 0) {
					Map<String, String> params = new HashMap<String, String>();
					for (int i = 4; i < amountParamsSent; i++) {
						params.put(Integer.toString(i),
								nextSentence.getField(i));
					}
					return params;
				}
			} else if (nextSentence.getField(3).toLowerCase().equals("nmea")) {
				int amountSent = Integer.parseInt(nextSentence.getField(4));
				if (amountSent > 0) {
					Map<String, String> params = new HashMap<String, String>();
					// Each of the n slots is counted even when it yields no $FRVAL, so a
					// non-$FRVAL sentence or an empty read uses up one slot and is dropped.
					while (amountSent > 0) {
						if (parser != null) {
							Sentence nextParam = parser.nextSentence();
							if (nextParam == null) {
								// parser ran dry, read more from the stream
								byte[] tempByteBuffer = new byte[BUFFER_SIZE];
								// Only one extra read per slot; it blocks until data arrives or
								// the socket timeout throws.
								int read = stream.read(tempByteBuffer);
								if (read > 0) {
									parser.write(tempByteBuffer, 0, read);
								}
								nextParam = parser.nextSentence();
							}

							if (nextParam != null
									&& nextParam.getCommand().equals("$FRVAL")) {
								String varName = nextParam.getField(1);
								String varValue = nextParam.getField(2);

								params.put(varName, varValue);
							}
						}
						amountSent--;
					}
					return params;
				}
			}

			return null;
		}

		public void end() {
			this.ended = true;
		}
	}

	public void subscribeToCommand(ITrackerCommandHandler handler) {
		this.commandSubscribers.add(handler);
	}

	public void unsubscribeToCommand(ITrackerCommandHandler handler) {
		this.commandSubscribers.remove(handler);
	}

	private Thread fmiThread;
/**
 * Stays null until setCallback; until then payloads collect in fmiBuffer. Both fields are touched
 * only inside the synchronized methods.
 */
IFMIServer.FmiCallback fmiCallback = null;
List<byte[]> fmiBuffer = new ArrayList<byte[]>();
	
	/**
	 * Buffered data is delivered in arrival order before the buffer is cleared, so nothing
	 * received earlier is lost. It shares the lock of handleBinaryData, so no data arrives
	 * during the replay.
	 */
	public synchronized void setCallback(FmiCallback callback) {
		this.fmiCallback = callback;
		
		for (byte[] item : this.fmiBuffer) {
			callback.receive(item);
		}
		
		this.fmiBuffer.clear();		
	}

	/**
	 * Starts at construction time, so a send right after construction does not trigger a
	 * reconnect.
	 */
	private Date lastAcceptedResponse = new Date();
	/**
	 * Milliseconds; grown by attemptReconnect and reset to 1000 by stop and by any successful
	 * read.
	 */
	int reconnectInterval = 1000;

	/**
	 * Reacts only to SOCKET_CLOSED. disconnect unsubscribes it before raising that event, so stop
	 * does not bring the connection back through it.
	 */
	private IWatchConnectionEvents selfWatcher = new IWatchConnectionEvents() {
		@Override
		public void event(final String eventName, Map<String, String> values) {
			if (eventName.equals(NetworkStatus.SOCKET_CLOSED)
					&& lastKnownEndpoint != null) {
				connect(lastKnownEndpoint);
			}
		}
	};

	/**
	 * Filled by the reader, drained by the writer and cleared after each successful connect.
	 */
	private final Queue<Sentence> expectedAcks;
	private final Queue<Sentence> expectedTunAcks;

	public void subscribe(IWatchConnectionEvents handler) {
		this.eventSubscribers.add(handler);
	}

	public void unsubscribe(IWatchConnectionEvents handler) {
		this.eventSubscribers.remove(handler);
	}

	private void event(String eventName) {
		// The list copies on write, so a handler that subscribes or unsubscribes meanwhile
		// leaves this round as it is.
		for (IWatchConnectionEvents handler : eventSubscribers) {
			handler.event(eventName, null);
		}
	}

	/**
	 * Wraps one value under the key "EventValue" for listeners.
	 */
	private void event(String eventName, String data) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("EventValue", data);
		this.event(eventName, values);
	}

	private void event(String eventName, Map<String, String> data) {
		// The list copies on write, so a handler that subscribes or unsubscribes meanwhile
		// leaves this round as it is.
		for (IWatchConnectionEvents handler : eventSubscribers) {
			handler.event(eventName, data);
		}
	}
}
