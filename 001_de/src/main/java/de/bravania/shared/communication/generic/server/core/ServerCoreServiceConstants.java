/*
 * Declares only string constants: the value "core", a target key in a two-part
 * "Core::DatabaseFileUpload" form, and a set of lower-camel-case identifiers that each spell out
 * their constant's name with a lowercase first letter.
 */
package de.bravania.shared.communication.generic.server.core;

public interface ServerCoreServiceConstants {

  /**
   * Fields of an interface are implicitly public, static and final, so any class implementing it
   * can use these names unqualified.
   */
  public static final String ServiceName = "core";

      /**
       * Datenbank Datei uploads
       */
      public static final String DATABASE_FILE_UPLOAD_TARGET = "Core::DatabaseFileUpload";
      /**
       * Differs from the target key above: a plain identifier with no "Core::" prefix.
       */
      public static final String UPLOAD_DATABASE_FILES = "uploadDatabaseFiles";

      /**
       * Server Konfiguration holen und setzen
       */
      public static final String GetConfiguration         = "getConfiguration";
      public static final String SetConfiguration         = "setConfiguration";

      /**
       * Infos über alle aktuell am Server angemeldete Clients holen
       */
      public static final String GetConnectedUsersInfos = "getConnectedUsersInfos";

      public static final String SendFileStatusCodes = "sendFileStatusCodes";
      public static final String GetOpenFiles = "getOpenFiles";
      public static final String RebootServer = "rebootServer";

      public static final String GetValidCompanyEmployee = "getValidCompanyEmployee";
      public static final String GetEmployeeById = "getEmployeeById";

      public static final String GetLocalTime = "getLocalTime";

      public static final String ExecuteCobolProgram = "executeCobolProgram";
      public static final String Execute = "execute";

      public static final String FixDuplicateIDs = "fixDuplicateIDs";

      public static final String FileSystemListRoots = "fileSystemListRoots";
      public static final String FileSystemListFiles = "fileSystemListFiles";

    /**
     * A member class of an interface is implicitly public and static; it declares no members.
     */
    public static class Build
    {
    }
}
