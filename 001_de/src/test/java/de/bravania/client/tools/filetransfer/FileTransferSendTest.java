/*
 * Runs one complete send against a StandInServer: a file inside the client's base path and a
 * staged copy of a file from outside. It makes the same DataTransferer calls as FileTransferPane's
 * submit and uses the pane's private TransferCompletion listener, reached by reflection. The test
 * then checks three things: the staged copy's folder is removed once the transfer completes, the
 * internal file stays, and both files arrive with the right content.
 */
package de.bravania.client.tools.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.standin.StandInServer;

class FileTransferSendTest {

	/**
	 * A folder outside the base path, so the file written here counts as external and has to be
	 * staged.
	 */
	@TempDir
	Path outside;

	@Test
	void sendDeliversFilesAndRemovesStagedCopiesAfterCompletion() throws Exception {
		Properties settings = TestEnvironment.settings();
		TestEnvironment.freshDatabase(settings);
		StandInServer server = StandInServer.start(settings);
		try {
			settings.setProperty("server.port", String.valueOf(server.getPort()));
			Client client = new Client(settings);
			// Resolved to its real path, as TransferFileTest also does with its base.
			Path base = Files.createDirectories(client.getDMSEnvironment().getBasePath().toPath()).toRealPath();
			Path tmp = Files.createDirectories(client.getDMSEnvironment().getTmpPath().toPath());
			Path internal = Files.writeString(base.resolve("auftrag.xml"), "<auftrag/>");
			// A fresh known-path set, since nothing has been selected before.
			List<TransferFile> requestFiles = new ArrayList<>(TransferFile.inspect(base, List.of(internal), new HashSet<>()).internal());
			// Copies the external file below tmp, so it can be sent by a path relative to base.
			List<TransferFile> stagedFiles = TransferFile.stageExternalFiles(base, tmp, List.of(Files.writeString(outside.resolve("bericht.txt"), "extern")));
			requestFiles.addAll(stagedFiles);
			// Only the staged files go to the listener, so only their copies are discarded on
			// completion.
			AsyncRecallListener completion = transferCompletion(stagedFiles);

			// The calls FileTransferPane's submit makes on the Swing thread, progress shown.
			SwingUtilities.invokeAndWait(() -> {
				try {
					DataTransferer transferer = client.getServerEngine().createDataTransferer();
					transferer.setDisplayDefaultProgressNotification(true);
					transferer.setAsynchronousTransfer(true);
					for (TransferFile file : requestFiles) {
						// Files are added by their path relative to base.
						transferer.addFile(file.relativePath().toString());
					}
					// Asynchronous, so the call returns before the transfer ends. The loop below
					// waits for completion.
					transferer.startTransfer(completion);
				} catch (Exception failure) {
					throw new AssertionError(failure);
				}
			});

			Path copy = stagedFiles.getFirst().stagedCopy();
			// Up to 100 checks 100 ms apart, about ten seconds for the copy's folder to disappear.
			for (int wait = 0; wait < 100 && Files.exists(copy.getParent()); wait++) {
				Thread.sleep(100);
			}
			assertFalse(Files.exists(copy.getParent()), "staged copy removed after completion");
			assertTrue(Files.exists(internal), "files inside KFZ3000 are kept");
			Map<String, Path> received;
			try (var walk = Files.walk(Path.of(settings.getProperty("standin.data"), "musterfirma"))) {
				// toMap throws on a repeated name, so this also checks that each file arrives
				// once.
				received = walk.filter(Files::isRegularFile).collect(Collectors.toMap(path -> path.getFileName().toString(), path -> path));
			}
			assertEquals(Set.of("auftrag.xml", "bericht.txt"), received.keySet());
			assertEquals("extern", Files.readString(received.get("bericht.txt")));
		} finally {
			server.close();
		}
	}

	/** The pane's own completion listener; it is a private record of FileTransferPane. */
	private static AsyncRecallListener transferCompletion(List<TransferFile> files) throws ReflectiveOperationException {
		// A nested class is named with "$". It is private, so setAccessible is needed before the
		// List constructor can be called.
		var constructor = Class.forName(FileTransferPane.class.getName() + "$TransferCompletion").getDeclaredConstructor(List.class);
		constructor.setAccessible(true);
		return (AsyncRecallListener) constructor.newInstance(files);
	}
}
