/*
 * A mutable holder for one stored file's values. Its fields are filled through setters, and the
 * explorer reads back the values it needs through getters. Reference-type fields stay null and
 * numbers and flags stay at 0 or false until they are set. toString returns the name, so any text
 * comparison of this object compares file names.
 */
package de.bravania.client.tools.fileexplorer;

import java.time.LocalDateTime;
import java.util.List;

/**
 * One file found by the explorer's search: the header, data and metadata columns of a stored file.
 */
public class DatabaseFile {

	/** Direction of a file as stored in file_metadata.direction (1 local, 2 from extern, 3 to extern). */
	public enum FileDirection {
		/**
		 * Ordinals line up with the stored direction codes described above: LOCAL 1, FROM_EXTERN
		 * 2, TO_EXTERN 3, with UNKNOWN at 0.
		 */
		UNKNOWN, LOCAL, FROM_EXTERN, TO_EXTERN
	}

	/**
	 * Stays 0 until setId is called; nothing here checks that it is positive or unique.
	 */
	private int id;

	private String module;

	private LocalDateTime createDate;

	private int company;

	private boolean compressed;

	private LocalDateTime autoDeleteTime;

	/**
	 * Held as a long, so values beyond the int range fit.
	 */
	private long length;

	private String name;

	private LocalDateTime lastModifyDate;

	private int interfaceId;

	private int manufacturerId;

	private String metaReference;

	private int processId;

	private boolean metaTraceFile;

	private String metaDescription;

	private boolean metaErrorFile;

	private boolean metaArchiveFile;

	/**
	 * Null until it is set, which is different from UNKNOWN; callers must handle both.
	 */
	private FileDirection metaFileDirection;

	/**
	 * The setter keeps the caller's list object and the getter returns that same object, so a
	 * change made through either side shows on the other.
	 */
	private List<String> metaTags;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setCreateDate(LocalDateTime createDate) {
		this.createDate = createDate;
	}

	public int getCompany() {
		return company;
	}

	public void setCompany(int company) {
		this.company = company;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public void setAutoDeleteTime(LocalDateTime autoDeleteTime) {
		this.autoDeleteTime = autoDeleteTime;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocalDateTime getLastModifyDate() {
		return lastModifyDate;
	}

	public void setLastModifyDate(LocalDateTime lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

	public void setInterfaceId(int interfaceId) {
		this.interfaceId = interfaceId;
	}

	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
	}

	public String getMetaReference() {
		return metaReference;
	}

	public void setMetaReference(String metaReference) {
		this.metaReference = metaReference;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public boolean isMetaTraceFile() {
		return metaTraceFile;
	}

	public void setMetaTraceFile(boolean metaTraceFile) {
		this.metaTraceFile = metaTraceFile;
	}

	public void setMetaDescription(String metaDescription) {
		this.metaDescription = metaDescription;
	}

	public boolean isMetaErrorFile() {
		return metaErrorFile;
	}

	public void setMetaErrorFile(boolean metaErrorFile) {
		this.metaErrorFile = metaErrorFile;
	}

	public boolean isMetaArchiveFile() {
		return metaArchiveFile;
	}

	public void setMetaArchiveFile(boolean metaArchiveFile) {
		this.metaArchiveFile = metaArchiveFile;
	}

	public FileDirection getMetaFileDirection() {
		return metaFileDirection;
	}

	public void setMetaFileDirection(FileDirection metaFileDirection) {
		this.metaFileDirection = metaFileDirection;
	}

	public List<String> getMetaTags() {
		return metaTags;
	}

	public void setMetaTags(List<String> metaTags) {
		this.metaTags = metaTags;
	}

	/** The file name; the table's row sorter compares the name column by this text. */
	@Override
	public String toString() {
		// Returns null when no name was set, and a comparison by this text then sees null.
		return name;
	}
}
