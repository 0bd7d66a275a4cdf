/*
 * Names the elements and attributes of the CoreData XML database format shared by CoreDataEncoder
 * and CoreDataDecoder, plus the object ID base and the marker written for null collection members.
 */
package com.cyvevia.af.model;

import com.cyvevia.io.plist.PlistConstants;

public interface CoreDataConstants extends PlistConstants {

  static final String kAttribute = "attribute";
  static final String kDatabase = "database";
  static final String kDatabaseInfo = "databaseInfo";
  static final String kDestination = "destination";
  static final String kDict = "dict";
  static final String kId = "id";
  static final String kIdrefs = "idrefs";
  static final String kMetadata = "metadata";
  static final String kName = "name";
  static final String kNextObjectID = "nextObjectID";
  static final String kObject = "object";
  static final String kRelationship = "relationship";
  static final String kType = "type";
  static final String kUUID = "UUID";
  static final String kVersion = "version";

  /**
   * Object index 0 is written as ID 101, and nextObjectID is 101 plus the object count.
   */
  static final int kObjectIDBase = 101;

  static final String kNullValue = "null";
}
