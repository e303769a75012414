/*
 * Runs DataTransferer end to end against a server started once for the class on a freshly built
 * test database. The tests check copied files, recorded progress calls, completion callbacks and
 * the text of the notification panel. start() must run first. It writes the server's reported port
 * into server.port before the Client is built, and it seeds kfz3000.path with a.txt (5 bytes) and
 * sub/b.txt (10 bytes). Several tests copy these files into the musterfirma folder under
 * standin.data.
 */
package de.bravania.client.server.datatransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.notificationbar.ProgressNotificationPanel;
import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.standin.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataTransfererTest {

	private static Properties settings;
	private static StandInServer server;
	private static Client client;
	private static Path base;
	private static Path musterfirma;

	@BeforeAll
	static void start() throws Exception {
		settings = TestEnvironment.settings();
		TestEnvironment.freshDatabase(settings);
		server = StandInServer.start(settings);
		// The Client created next reads server.port, so it must see the port of the running
		// server.
		settings.setProperty("server.port", Integer.toString(server.getPort()));
		client = new Client(settings);
		base = Path.of(settings.getProperty("kfz3000.path"));
		musterfirma = Path.of(settings.getProperty("standin.data"), "musterfirma");
		Files.writeString(base.resolve("a.txt"), "12345");
		Files.createDirectories(base.resolve("sub"));
		Files.writeString(base.resolve("sub/b.txt"), "1234567890");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** Records every progress call as one line. */
	static class Recorder implements ChannelProgressListener {
		/**
		 * Synchronized because an asynchronous transfer may call the listener from a thread other
		 * than the test thread.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void startProgress(int channelId, int steps) {
			calls.add("start " + steps);
		}

		@Override
		public void setProgress(int channelId, int step, String stepDescription, boolean indeterminate, long min, long max, long value, String valueText) {
			// One line per call; for example, step 2 at value 5 of maximum 15 gives "step 2 5/15",
			// with the value text appended when one is given.
			calls.add("step " + step + " " + value + "/" + max + (valueText == null ? "" : " " + valueText));
		}

		@Override
		public void endProgress(int channelId, ProgressFault fault) {
			calls.add("end " + (fault == null ? "ok" : fault.getMessage()));
		}
	}

	/** Completes with "finished" or the failure's class and message. */
	static class Completion extends CompletableFuture<String> implements AsyncRecallListener {
		@Override
		public void remoteMethodInvocationFinished(Object id, byte[] data) {
			// Any of the three callbacks completes the future, and only the first completion takes
			// effect, so get() yields one outcome string.
			complete("finished");
		}

		@Override
		public void remoteMethodInvocationFailed(Object id, ServiceException exception) {
			complete("ServiceException " + exception.getMessage());
		}

		@Override
		public void remoteMethodInvocationFailed(Object id, RemoteException exception) {
			complete("RemoteException " + exception.getMessage());
		}
	}

	@Test
	void synchronousTransferCopiesFilesWithProgressAndNotification() throws Exception {
		Recorder recorder = new Recorder();
		DataTransferer transferer = client.getServerEngine().createDataTransferer();
		transferer.addFile("a.txt");
		transferer.addFile("sub/b.txt");
		transferer.addChannelProgressListener(recorder);
		transferer.setDisplayDefaultProgressNotification(true);
		transferer.startTransfer();

		assertEquals("1234567890", Files.readString(musterfirma.resolve("sub/b.txt")));
		assertEquals("12345", Files.readString(musterfirma.resolve("a.txt")));
		// Step 1 announces the file count with no byte values. Step 2 reports cumulative bytes
		// against the 15-byte total: 5 after a.txt and 15 after sub/b.txt.
		assertEquals(List.of("start 2", "step 1 0/0 2 Dateien", "step 2 5/15", "step 2 15/15", "end ok"), recorder.calls);
		// The notification panel is read on the event dispatch thread through onEdt.
		assertEquals("Transfer erfolgreich abgeschlossen!", onEdt(() -> lastPanel().getDescriptionLabel().getText()));
	}

	@Test
	void asynchronousTransferFromBasePathDeletesSources() throws Exception {
		Path other = Files.createTempDirectory("transfer");
		Files.writeString(other.resolve("c.txt"), "abc");
		Recorder recorder = new Recorder();
		Completion completion = new Completion();
		DataTransferer transferer = client.getServerEngine().createDataTransferer();
		transferer.addFile("c.txt");
		transferer.addChannelProgressListener(recorder);
		// c.txt is resolved against this temporary directory instead of kfz3000.path, while the
		// target keeps only the relative name.
		transferer.setBasePath(other.toString());
		// With this flag set, the source file must be gone after success, as checked below.
		transferer.setDeleteOnFinish(true);
		transferer.setAsynchronousTransfer(true);
		transferer.startTransfer(completion);

		// The asynchronous result arrives through the listener, so the test waits on the future
		// for up to 10 seconds.
		assertEquals("finished", completion.get(10, TimeUnit.SECONDS));
		assertEquals("abc", Files.readString(musterfirma.resolve("c.txt")));
		assertFalse(Files.exists(other.resolve("c.txt")));
		// Only the final call is checked, since the earlier lines are not asserted here.
		assertEquals("end ok", recorder.calls.get(recorder.calls.size() - 1));
	}

	@Test
	void missingFileEndsWithServiceExceptionAndFault() throws Exception {
		Recorder recorder = new Recorder();
		Completion completion = new Completion();
		DataTransferer transferer = client.getServerEngine().createDataTransferer();
		transferer.addFile("a.txt");
		transferer.addFile("fehlt.txt");
		transferer.addChannelProgressListener(recorder);
		transferer.setDisplayDefaultProgressNotification(true);
		transferer.setAsynchronousTransfer(true);
		transferer.startTransfer(completion);

		assertEquals("ServiceException Datei nicht gefunden: fehlt.txt", completion.get(10, TimeUnit.SECONDS));
		// No step 2 line appears, although a.txt exists: the run ends after step 1, and
		// endProgress carries the fault message.
		assertEquals(List.of("start 2", "step 1 0/0 2 Dateien", "end Datei nicht gefunden: fehlt.txt"), recorder.calls);
		// The notification shows the fault wrapped in HTML, unlike the plain success text.
		assertEquals("<html><body>Datei nicht gefunden: fehlt.txt</body></html>", onEdt(() -> lastPanel().getDescriptionLabel().getText()));

		// Synchronously the ServiceException comes as the cause of the RemoteException.
		transferer.setAsynchronousTransfer(false);
		// The same transferer keeps its file list; in synchronous mode the failure surfaces as a
		// thrown TransferException.
		TransferException failure = assertThrows(TransferException.class, transferer::startTransfer);
		assertInstanceOf(ServiceException.class, failure.getCause().getCause());
	}

	@Test
	void transferWithoutConnectionFails() {
		// A ServerEngine built directly on the client reports no connection, so startTransfer
		// fails at once with this message.
		DataTransferer transferer = new ServerEngine(client).createDataTransferer();
		transferer.addFile("a.txt");
		TransferException failure = assertThrows(TransferException.class, transferer::startTransfer);
		assertEquals("Keine Verbindung zum PridaNex", failure.getMessage());
	}

	@Test
	void defaultNotificationScalesMaximumAboveIntRange() throws Exception {
		DefaultNotificationListener listener = new DefaultNotificationListener(client);
		// The maximum 5,000,000,000 exceeds the int range. The expected bar values equal minimum,
		// maximum and value each divided by 3: 1,666,666,666 and 833,333,333.
		listener.setProgress(1, 2, "Übertrage", false, 0, 5_000_000_000L, 2_500_000_000L, null);
		assertEquals(List.of(0, 1_666_666_666, 833_333_333), onEdt(() -> {
			JProgressBar bar = lastPanel().getProgressBar();
			return List.of(bar.getMinimum(), bar.getMaximum(), bar.getValue());
		}));
	}

	/** The newest progress panel in the notification bar. */
	private static ProgressNotificationPanel lastPanel() {
		// Gathers every progress panel in the notification bar's component tree and takes the last
		// one found in component order.
		List<ProgressNotificationPanel> panels = new ArrayList<>();
		collect(client.getNotificationEngine().getNotificationBar(), panels);
		return panels.get(panels.size() - 1);
	}

	private static void collect(Container root, List<ProgressNotificationPanel> panels) {
		for (Component c : root.getComponents()) {
			// Depth-first: a progress panel is collected without being searched further, and any
			// other container is descended into.
			if (c instanceof ProgressNotificationPanel panel)
				panels.add(panel);
			else if (c instanceof Container child)
				collect(child, panels);
		}
	}

	private static <T> T onEdt(java.util.concurrent.Callable<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// Blocks until the action has run on the event dispatch thread. The future carries the
		// result or exception back, and get() rethrows a failure wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.complete(action.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		return result.get();
	}
}
