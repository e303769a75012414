/*
 * Unit tests for TransferFile's static helpers on a new temp tree per test. The tree holds a base
 * folder, a folder outside it, an internal file, an external file, and an old staged copy in
 * tmp/dateitransfer/datei-1. The tests cover four behaviours: how inspect splits and deduplicates
 * a selection, which files expandFolder skips, how stageExternalFiles copies files and rolls back
 * on failure, and what discardCopies removes.
 */
package de.bravania.client.tools.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferFileTest {

	@TempDir
	Path temp;
	private Path base;
	private Path outside;
	private Path internal;
	private Path external;
	private Path staged;

	@BeforeEach
	void createFolders() throws IOException {
		// Real paths, so that paths resolved through the symbolic links created below compare
		// equal to these.
		base = Files.createDirectories(temp.resolve("kfz3000")).toRealPath();
		outside = Files.createDirectories(temp.resolve("extern")).toRealPath();
		internal = Files.writeString(Files.createDirectories(base.resolve("auftrag")).resolve("rechnung.xml"), "<r/>");
		external = Files.writeString(outside.resolve("bericht.txt"), "extern");
		// Takes datei-1, so new staging has to use other folders. It must still be there after
		// discardCopies and after a failed staging.
		staged = Files.writeString(Files.createDirectories(base.resolve("tmp/dateitransfer/datei-1")).resolve("alt.txt"), "alt");
	}

	@Test
	void inspectSplitsInternalAndExternalAndDropsDuplicates() throws IOException {
		// The link leads to the same file, so together with the repeated entry the selection names
		// that file three times.
		Path link = Files.createSymbolicLink(base.resolve("verweis.xml"), internal);
		Set<Path> known = new HashSet<>();

		var selection = TransferFile.inspect(base, List.of(internal, link, external, internal), known);

		assertEquals(1, selection.internal().size());
		TransferFile file = selection.internal().getFirst();
		// The relative path is the target's, not the link's "verweis.xml".
		assertEquals(Path.of("auftrag", "rechnung.xml"), file.relativePath());
		// Four is the byte length of "<r/>".
		assertEquals(4, file.size());
		assertNull(file.stagedCopy());
		assertEquals(List.of(external), selection.external());
		// known collects each accepted path once. This is how repeats are recognised.
		assertEquals(Set.of(internal, external), known);
	}

	@Test
	void inspectRefusesAStagedCopyEvenWhenKnown() {
		// Having the path in known does not make inspect skip a staged copy quietly; it still
		// throws.
		Set<Path> known = new HashSet<>(Set.of(staged));
		IOException failure = assertThrows(IOException.class, () -> TransferFile.inspect(base, List.of(staged), known));
		assertEquals("Temporäre Transferkopien können nicht erneut ausgewählt werden.", failure.getMessage());
	}

	@Test
	void expandFolderSkipsStagingFolderLinksAndKnownFiles() throws IOException {
		Path knownFile = Files.writeString(base.resolve("auftrag/bekannt.txt"), "b");
		Files.createSymbolicLink(base.resolve("auftrag/verweis.txt"), external);
		// With the known file, a link to an external file, a link to an outside folder and the
		// staging folder all skipped, only rechnung.xml is left.
		Files.createSymbolicLink(base.resolve("extern-ordner"), outside);

		List<TransferFile> files = TransferFile.expandFolder(base, base, new HashSet<>(Set.of(knownFile)));

		assertEquals(List.of(Path.of("auftrag", "rechnung.xml")), files.stream().map(TransferFile::relativePath).toList());
		// A folder outside the base is refused.
		assertThrows(IOException.class, () -> TransferFile.expandFolder(base, outside, new HashSet<>()));
	}

	@Test
	void stageExternalFilesCopiesSameNamesApartAndDiscardsThem() throws IOException {
		// Same name as external but different content, so the two copies need separate folders.
		Path other = Files.writeString(Files.createDirectories(temp.resolve("extern2")).resolve("bericht.txt"), "anders");
		Path staging = base.resolve("tmp/dateitransfer");

		List<TransferFile> files = TransferFile.stageExternalFiles(base, base.resolve("tmp"), List.of(external, other));

		assertEquals(2, files.size());
		for (TransferFile file : files) {
			// The relative path is the copy's location under base, inside tmp/dateitransfer.
			assertEquals(base.relativize(file.stagedCopy()), file.relativePath());
			assertTrue(file.relativePath().startsWith(Path.of("tmp", "dateitransfer")));
			assertEquals(Files.readString(file.source()), Files.readString(file.stagedCopy()));
			// Staging keeps the source's last-modified time.
			assertEquals(Files.getLastModifiedTime(file.source()), Files.getLastModifiedTime(file.stagedCopy()));
		}
		// Removes the new copies and their folders but leaves datei-1 and the sources alone.
		TransferFile.discardCopies(files);
		try (var left = Files.list(staging)) {
			assertEquals(List.of(staging.resolve("datei-1")), left.toList());
		}
		assertTrue(Files.exists(external) && Files.exists(other));
	}

	@Test
	void stageExternalFilesStagesNothingWhenOneFails() throws IOException {
		Path staging = base.resolve("tmp/dateitransfer");
		Path missing = outside.resolve("fehlt.txt");

		// The first file copies but the second is missing. The whole call fails and the copy
		// already made is removed, as the listing shows.
		assertThrows(NoSuchFileException.class,
				() -> TransferFile.stageExternalFiles(base, base.resolve("tmp"), List.of(external, missing)));

		try (var left = Files.list(staging)) {
			assertEquals(List.of(staging.resolve("datei-1")), left.toList());
		}
		// A tmp folder outside the base is refused.
		assertThrows(IOException.class, () -> TransferFile.stageExternalFiles(base, outside, List.of(external)));
	}
}
