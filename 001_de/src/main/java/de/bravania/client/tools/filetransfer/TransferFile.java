/*
 * Builds the list of files for one transfer below a base directory, which is compared against real
 * paths and so must itself be a real path. inspect resolves the chosen paths, refuses copies in
 * the staging area, and skips sources already in the caller's knownSources set. Paths under base
 * become records with a base-relative path, and paths outside base are returned for staging.
 * expandFolder collects the regular files of a folder inside base. stageExternalFiles copies
 * external files to tmp/dateitransfer so they also get a base-relative path, and discardCopies
 * removes such copies again.
 */
package de.bravania.client.tools.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A validated, canonical source file selected for one file transfer request.
*
* <p>The canonical source is recorded before checking for duplicates so symlinks cannot be
* used to transmit the same real file twice. Normal selections under KFZ3000 reference the
* original file. External selections are copied into the KFZ3000 staging directory first.
*/
record TransferFile(Path source, Path relativePath, long size, FileTime modified, Path stagedCopy) {
	private static final Logger LOG = LoggerFactory.getLogger(TransferFile.class);
	private static final String STAGING_FOLDER = "dateitransfer";

	/**
	 * Files under base already have records; the external paths still need stageExternalFiles.
	 */
	record Selection(List<TransferFile> internal, List<Path> external) {}

	static Selection inspect(Path base, List<Path> paths, Set<Path> knownSources) throws IOException {
		List<TransferFile> internal = new ArrayList<>();
		List<Path> external = new ArrayList<>();
		for (Path path : paths) {
			// toRealPath resolves links and throws if the path does not exist.
			Path source = path.toRealPath();
			requireSelectable(base, source);
			// The shared set is checked before attributes are read, so a second selection of the
			// same real file is skipped without error, even across calls.
			if (!knownSources.add(source))
				continue;
			// A real path that is a directory or another non-regular entry fails the whole
			// selection here.
			var attributes = readRegularFile(source);
			if (source.startsWith(base))
				internal.add(new TransferFile(source, base.relativize(source),
						attributes.size(), attributes.lastModifiedTime(), null));
			else
				external.add(source);
		}
		return new Selection(internal, external);
	}

	static List<TransferFile> expandFolder(Path base, Path selectedFolder, Set<Path> knownSources) throws IOException {
		Path folder = selectedFolder.toRealPath();
		if (!folder.startsWith(base))
			throw new IOException("Ordner außerhalb von KFZ3000 können nicht übernommen werden. "
					+ "Bitte einen Ordner innerhalb von KFZ3000 oder einzelne Dateien auswählen.");
		requireSelectable(base, folder);
		List<TransferFile> files = new ArrayList<>();
		// The staging folder is skipped during the walk, so earlier transfer copies are never
		// collected.
		Path staging = base.resolve("tmp").resolve(STAGING_FOLDER);
		Files.walkFileTree(folder, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
				// A directory whose path differs from its real path was reached through a link,
				// and its subtree is skipped.
				if (directory.equals(staging) || !directory.equals(directory.toRealPath()))
					return FileVisitResult.SKIP_SUBTREE;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
				// walkFileTree does not follow links by default, so a linked file is not reported
				// as regular and is left out.
				if (attributes.isRegularFile() && knownSources.add(path))
					files.add(new TransferFile(path, base.relativize(path),
							attributes.size(), attributes.lastModifiedTime(), null));
				return FileVisitResult.CONTINUE;
			}
		});
		return files;
	}

	static List<TransferFile> stageExternalFiles(Path base, Path temporaryDirectory, List<Path> sources) throws IOException {
		Path tmp = temporaryDirectory.toRealPath();
		// The temporary directory must resolve to exactly base/tmp, so staged paths always
		// relativize to tmp/dateitransfer/...
		if (!tmp.equals(base.resolve("tmp"))) {
			throw new IOException("Der temporäre Ordner für den Dateitransfer muss unter KFZ3000/tmp liegen.");
		}
		Path staging = Files.createDirectories(tmp.resolve(STAGING_FOLDER));
		// A linked staging folder is refused.
		if (!staging.equals(staging.toRealPath()))
			throw new IOException("Der Ordner für temporäre Transferdateien ist eine Verzeichnisverknüpfung.");
		List<TransferFile> files = new ArrayList<>();
		try {
			for (Path source : sources) {
				// Each copy gets its own random folder, so two sources with the same file name do
				// not collide.
				Path directory = Files.createDirectory(staging.resolve("datei-" + UUID.randomUUID()));
				Path copy = directory.resolve(source.getFileName());
				try {
					var modified = readRegularFile(source).lastModifiedTime();
					// Opening with NOFOLLOW_LINKS means the bytes come from the source file itself
					// and not from a link target.
					try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
						Files.copy(input, copy);
					}
					// The copy keeps the source's modification time; the size is then read from
					// the copy.
					Files.setLastModifiedTime(copy, modified);
					files.add(new TransferFile(source, base.relativize(copy),
							Files.size(copy), modified, copy));
				} catch (IOException | RuntimeException failure) {
					// Removes the partial copy of the file that failed, which was never added to
					// files.
					deleteCopy(copy);
					throw failure;
				}
			}
			return files;
		} catch (IOException | RuntimeException failure) {
			// Removes every copy already staged in this call, then rethrows.
			discardCopies(files);
			throw failure;
		}
	}

	private static void requireSelectable(Path base, Path path) throws IOException {
		if (path.startsWith(base.resolve("tmp").resolve(STAGING_FOLDER)))
			throw new IOException("Temporäre Transferkopien können nicht erneut ausgewählt werden.");
	}

	static void discardCopies(List<TransferFile> files) {
		for (TransferFile file : files)
			if (file.stagedCopy() != null)
				deleteCopy(file.stagedCopy());
	}

	private static BasicFileAttributes readRegularFile(Path path) throws IOException {
		var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		if (!attributes.isRegularFile())
			throw new IOException("Keine reguläre Datei: " + path.getFileName());
		return attributes;
	}

	private static void deleteCopy(Path copy) {
		Path parent = copy.getParent();
		try {
			// Deletes only when the parent folder is not a link.
			if (parent.equals(parent.toRealPath())) {
				Files.deleteIfExists(copy);
				Files.deleteIfExists(parent);
			}
		} catch (NoSuchFileException ignored) {
			// Already gone, nothing left to remove.
		} catch (IOException | SecurityException failure) {
			LOG.warn("Temporäre Transferkopie konnte nicht entfernt werden: {}", copy, failure);
		}
	}
}
