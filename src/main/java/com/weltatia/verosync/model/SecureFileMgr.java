/*
 * Keeps AES-encrypted copies of files for a user and server pair in the app's secure files
 * directory, and tracks them in a SQLite table named securefiles. addFile encrypts a plaintext
 * file with a key derived from the app's replication key, computes a SHA-256 hash of the plaintext
 * while doing so, and inserts a row. A cache-type entry whose name and hash match an existing row
 * becomes a follower: it points at that row's encrypted file instead of keeping its own copy.
 * exportFile decrypts a stored copy to a caller-given path, and removeFile deletes rows and, for a
 * leader, its followers and its encrypted file. Failures come back as failureCode or null, with a
 * reason left in statusMessage; file counts and size totals consider leader rows only.
 */
package com.weltatia.verosync.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.weltatia.verosync.BisApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Database helper for the database "secureFileMgr" at schema version 3. Most methods open a handle
 * for each call and close it before returning.
 */
public class SecureFileMgr extends SQLiteOpenHelper {
  /**
   * These are the values stored in doc_type. isValidDocType accepts only favoriteType and
   * cacheType. anyType (0) means "all types" only in getFileCountByType, while getFiles uses -1
   * for that purpose.
   */
  public static int favoriteType = 1;
  public static int cacheType = 2;
  public static int anyType = 0; // use this to indicate any/all types (fav, cache, etc)
  public static int successCode = 0;
  public static int failureCode = -1;

  /**
   * Holds the reason for the most recent failure. Only the constructor, updateFileNameAndDocType
   * and onCreate clear it, so a message from an earlier failed call can remain after later calls
   * succeed.
   */
  String statusMessage;
  /**
   * Number of bytes read per chunk, in both encodeFile and decodeFile.
   */
  private int bufferSize=25000;
  BisApplication app;

  /**
   * The database file is only created or upgraded when a readable or writable database is first
   * requested. The app must supply a secure files directory and a replication key, or isReady
   * stays false.
   */
  public SecureFileMgr(BisApplication app,Context context) {
    super(context, "secureFileMgr", null, 3);
    this.app=app;
    resetStatus();
  }

  protected static final char[] hexDigits = {'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  /**
   * Writes each byte as two uppercase hex characters. For example, {0x0F, 0xA0} gives "0FA0", and
   * an empty array gives "".
   */
  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int x = bytes[i] & 0xFF;
      chars[2*i + 0] = hexDigits[x >>> 4];
      chars[2*i + 1] = hexDigits[x & 0x0F];
    }
    return new String(chars);
  }

  /**
   * Returns false when nothing was deleted, but every caller ignores the result.
   */
  private boolean deleteFile(String pathSpec) {
    return (new File(pathSpec)).delete();
  }

  // derives a deterministic 128 bit AES key from the given seed text
  private byte[] deriveKey(String seedText) {
    byte[] key=null;
    byte[] seed;
    try {
      seed=seedText.getBytes("UTF-8");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
      return key;
    }
    KeyGenerator kgen=null;
    try {
      kgen=KeyGenerator.getInstance("AES");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return key;
    }
    // The Sun SHA1PRNG is requested by explicit provider name. If that provider is absent, the key
    // comes from AesCrypto.seedKey with the same seed bytes. If the algorithm is absent, null is
    // returned.
    SecureRandom sr=null;
    try {
      sr= SecureRandom.getInstance( "SHA1PRNG", "SUN");
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      return AesCrypto.seedKey(seed);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return key;
    }
    // The seed is set before the generator is first used. decodeFile relies on this to get back
    // the key that encodeFile used for the same replication key.
    sr.setSeed(seed);
    kgen.init(128, sr);

    SecretKey skey=kgen.generateKey();
    key=skey.getEncoded();
    return key;
  }

  /**
   * Side output of encodeFile, read by addFile right after encodeFile returns. It is reset to null
   * at the start of each encodeFile call.
   */
  String fileHash = null;
  /**
   * Encrypts filePathSpec into securePathSpec, creating or truncating the target, and records the
   * plaintext's SHA-256 hash in fileHash. Returns successCode or failureCode.
   */
  private int encodeFile(String filePathSpec,String securePathSpec) {
    int result;
    result= failureCode;
    fileHash=null;
    // The do/while(false) lets a failed check break out to the single return.
    do {
      if (TextUtils.isEmpty(filePathSpec) || TextUtils.isEmpty(securePathSpec)||(!isReady())) {
        setStatusMessage("encodeFile: error, missing required parameters");
        break;
      }
      FileInputStream fis=null;
      FileOutputStream fos=null;
      CipherOutputStream cos=null;
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        fis=new FileInputStream(filePathSpec);
        fos=new FileOutputStream(securePathSpec);
        // The key is derived again on every call from app.getReplicationKey(). Stored files can
        // therefore only be decoded while that same replication key is in place.
        byte[] key=deriveKey(app.getReplicationKey());
        SecretKeySpec skeySpec = new SecretKeySpec(key,"AES");
        byte[] clear = new byte[bufferSize];
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        cos=new CipherOutputStream(fos, cipher);
        int readBytes=0;
        // The digest and the cipher receive the same chunk, so the hash covers the plaintext, not
        // the encrypted output. A 60000-byte file is usually read as chunks of 25000, 25000 and
        // 10000.
        while ((readBytes=fis.read(clear))!=-1) {
          digest.update(clear,0,readBytes);
          cos.write(clear, 0, readBytes);
        }
        // Produces 64 lowercase hex characters. This happens before the streams are closed, so
        // fileHash can be set even when a later close throws; addFile checks the return code
        // first.
        fileHash=toHex(digest.digest()).toLowerCase(Locale.US);
        System.out.println("SecureFileMgr: encodeFile "+filePathSpec+", calculated hash: "+fileHash);
        // Closing the CipherOutputStream finishes the cipher, writes the final block and closes
        // fos. Nulling cos and fos keeps the finally block from closing them a second time.
        cos.flush();
        cos.close();
        cos=null;
        fos=null;
        fis.close();
        fis=null;
        result=successCode;
      } catch(FileNotFoundException e) {
        e.printStackTrace();
        setStatusMessage("encodeFile: error, not able to open stream");
        result= failureCode;
      } catch(IOException e) {
        result= failureCode;
        setStatusMessage("encodeFile: error, io exception");
        e.printStackTrace();
      } catch(InvalidKeyException e) {
        result= failureCode;
        setStatusMessage("encodeFile: error, invalid key exception");
        e.printStackTrace();
      } catch(NoSuchAlgorithmException e) {
        result= failureCode;
        setStatusMessage("encodeFile: error, no such algorithm exception");
        e.printStackTrace();
      } catch(NoSuchPaddingException e) {
        result= failureCode;
        setStatusMessage("encodeFile: error, no padding algorithm exception");
        e.printStackTrace();
      } finally {
        // On a failure path, closing cos also closes fos, so fos is nulled. fos is closed directly
        // only when cos was never created.
        if (cos!=null) try {
          cos.close();
          fos=null;
        } catch(IOException e) {}
        if (fis!=null) try { fis.close(); } catch(IOException e) {}
        if (fos!=null) try { fos.close(); } catch(IOException e) {}
      }
    } while (false);
    return result;
  }

  /**
   * Decrypts securePathSpec into filePathSpec, creating or truncating the output file. Returns
   * successCode or failureCode. No hash is checked here.
   */
  private int decodeFile(String securePathSpec,String filePathSpec) {
    int result;
    result= failureCode;
    do {
      if (TextUtils.isEmpty(securePathSpec) || TextUtils.isEmpty(filePathSpec)||(!isReady())) {
        setStatusMessage("encodeFile: error, missing required parameters");
        break;
      }
      FileInputStream fis=null;
      FileOutputStream fos=null;
      CipherInputStream cis=null;
      try {
        fis=new FileInputStream(securePathSpec);
        fos=new FileOutputStream(filePathSpec);
        byte[] key=deriveKey(app.getReplicationKey());
        SecretKeySpec skeySpec = new SecretKeySpec(key,"AES");
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        cis=new CipherInputStream(fis, cipher);
        byte[] clear = new byte[bufferSize];
        int readBytes=0;
        // CipherInputStream decrypts as it reads. read returns -1 once the final block has been
        // consumed.
        while ((readBytes=cis.read(clear))!=-1) {
          fos.write(clear, 0, readBytes);
        }
        fos.flush();
        fos.close();
        fos=null;
        cis.close();
        cis=null;
        fis=null;
        result=successCode;
      } catch(FileNotFoundException e) {
        result= failureCode;
        e.printStackTrace();
        setStatusMessage("decodeFile: error, not able to open stream");
      } catch(IOException e) {
        result= failureCode;
        e.printStackTrace();
        setStatusMessage("decodeFile: error, io exception");
      } catch(InvalidKeyException e) {
        result= failureCode;
        e.printStackTrace();
        setStatusMessage("decodeFile: error, invalid key exception");
      } catch(NoSuchAlgorithmException e) {
        result= failureCode;
        e.printStackTrace();
        setStatusMessage("decodeFile: error, no such algorithm exception");
      } catch(NoSuchPaddingException e) {
        result= failureCode;
        e.printStackTrace();
        setStatusMessage("decodeFile: error, no padding algorithm exception");
      } finally {
        // Closing cis also closes fis, which is why fis is nulled after cis closes.
        if (fos!=null) try { fos.close(); } catch(IOException e) {}
        if (cis!=null) try {
          cis.close();
          fis=null;
        } catch(IOException e) {}
        if (fis!=null) try { fis.close(); } catch(IOException e) {}
      }
    } while (false);
    return result;
  }

  /**
   * Steps run in order: validate, build the secure path, encrypt and hash, check the hash and the
   * encrypted size, look for a leader, insert the row, then log the cache. The encrypted file is
   * written before the leader check, even when it will be discarded.
   */
  public int addFile(String userId,String server,int fileType,int fileId,int folderId,int version,String filePathSpec,String fileName,Date fileModified) {
    int result;
    String secureFilePath;
    long sizeOnDisk,sizeOnDiskSecure;
    SQLiteDatabase db;
    ContentValues vals;
    DocFile leader;

    do {
      if (TextUtils.isEmpty(filePathSpec)|| TextUtils.isEmpty(fileName)||(fileId<0)||TextUtils.isEmpty(userId)||TextUtils.isEmpty(server)||(!isReady())||(!isValidDocType(fileType))) {
        setStatusMessage("AddFile: error, missing required parameters");
        result = failureCode;
        break;
      }
      // The path depends only on user, server, type and id. Adding the same id and type again
      // overwrites the same encrypted file.
      secureFilePath = securePath(userId,server,fileType,fileId);
      sizeOnDisk = this.getFileSize(filePathSpec);
      // getFileSize gives 0 for a missing or empty file, so both are rejected here.
      if (sizeOnDisk <= 0) {
        setStatusMessage("AddFile: error, unable to get file size for file: "+fileName);
        result = failureCode;
        break;
      }
      if (encodeFile(filePathSpec,secureFilePath) == failureCode) {
        setStatusMessage("AddFile: error, secure file encoding failed");
        result = failureCode;
        break;
      }
      if (TextUtils.isEmpty(fileHash)) {
        setStatusMessage("AddFile: error, missing required file hash");
        result = failureCode;
        break;
      }
      sizeOnDiskSecure = this.getFileSize(secureFilePath);
      if (sizeOnDiskSecure <= 0) {
        setStatusMessage("AddFile: error, unable to get file size for secure file: "+this.buildSecureName(userId,server,fileType,fileId));
        result = failureCode;
        break;
      }
      vals = new ContentValues();
      // Looks up a row with the same user, server, name and hash. The row found may itself be a
      // follower, but a follower carries its leader's sec_name, so the result still points at the
      // shared file.
      leader = getFileByHash(userId,server,fileName,fileHash);
      // Example: adding cache file "a.pdf" with hash h while a favorite "a.pdf" with hash h exists
      // gives leader=0 and the favorite's sec_name, and the new CACHID file is deleted. A favorite
      // always keeps its own copy with leader=1.
      if ((leader==null)||(fileType!= SecureFileMgr.cacheType)) {
        // no leader found, or we are adding a fav: keep our own encoded copy
        vals.put("sec_name", buildSecureName(userId,server,fileType,fileId)); // secure encoded name
        vals.put("sec_size", sizeOnDiskSecure); // actual size on disk
        vals.put("leader", 1);
      } else {
        System.out.println("File leader detected for fileName: "+fileName+", fileHash: "+fileHash);
        vals.put("sec_name", leader.getNameOnDisk()); // secure encoded name of the leader
        vals.put("sec_size", leader.getSizeOnDiskText());
        vals.put("leader", 0);
        // The two paths are equal when the found row has the same type and id. The file just
        // written is then the leader's own file and must be kept.
        if (!secureFilePath.equals(filePath(leader.getNameOnDisk()))) {
          deleteFile(secureFilePath); // remove this file because its the same as the leader, use that instead
        }
      }
      vals.put("name", fileName);
      vals.put("size", sizeOnDisk);
      vals.put("file_id", fileId);
      vals.put("user_name", userId);
      vals.put("doc_type", fileType);
      vals.put("folder_id", folderId);
      vals.put("version", version);
      vals.put("hash", fileHash);
      // Stored as epoch milliseconds, so fileModified must be non-null.
      vals.put("modified", fileModified.getTime());
      vals.put("user_server", server);
      db = getWritableDatabase();
      db.insert("securefiles", null, vals);
      db.close();
      // Prints the user's listing to standard output after each change.
      dumpCache(userId,server);
      result = successCode;
    } while (false);
    return result;
  }

  /**
   * Sets name and doc_type on the rows matching file_id, server and user. Only exactly one changed
   * row counts as success. Zero rows, or several rows (whose changes are already written), return
   * failureCode.
   */
  public int updateFileNameAndDocType(String userId,String server,int fileType,int fileId,String newName) {
    int result;
    SQLiteDatabase db;
    result= failureCode;
    resetStatus();
    do {
      if (TextUtils.isEmpty(newName)||(fileId<0)||TextUtils.isEmpty(userId)|| !isValidDocType(fileType)) {
        setStatusMessage("updateFileName: error, missing required parameters");
        break;
      }
      ContentValues vals = new ContentValues();
      vals.put("name", newName);
      vals.put("doc_type", fileType);
      db = getWritableDatabase();
      int affectedRows = db.update("securefiles", vals, "file_id =? and user_server =? and user_name =? ", new String[]{""+fileId,server,userId});
      db.close();
      dumpCache(userId,server);
      if (affectedRows==1) {
        result = successCode;
      } else {
        setStatusMessage("updateFileNameAndDocType: error, number of rows affected: "+affectedRows);
        result=failureCode;
      }
    } while (false);
    return result;
  }

  /**
   * True only for 1 or 2. The values 0 and -1 are rejected.
   */
  boolean isValidDocType(int fileType) {
    return ((fileType== SecureFileMgr.favoriteType)||(fileType== SecureFileMgr.cacheType));
  }

  /**
   * Decrypts the stored copy of a file into fileNameSpec. Returns successCode or failureCode, with
   * the reason in statusMessage.
   */
  public int exportFile(String userId, String server, int fileId, String fileNameSpec) {
    int result;
    DocFile fi;
    String filePath;
    // Opening the database here lets SQLiteOpenHelper run onCreate or onUpgrade before any lookup.
    getWritableDatabase();
    result = failureCode;
    do {
      if (TextUtils.isEmpty(fileNameSpec)||(fileId<0)||(!isReady())) {
        setStatusMessage("getFile: error, missing required parameters");
        break;
      }
      fi=this.getFile(userId,server,fileId);
      if (fi==null) {
        break;
      }
      // getFile already matches the user exactly in SQL. This check compares the user again,
      // ignoring case, together with the document id.
      if ((fi.getUser().compareToIgnoreCase(userId)!=0)||(fi.getDocId()!=fileId)) {
        setStatusMessage("getFile: error, mistmatch detected, this file may not belong to this user, access denied!");
        result = failureCode;
        break;
      }
      // For a follower, sec_name is the leader's file, so the shared copy is what gets decrypted.
      filePath = joinPath(app.getSecureFilesDir(), fi.getNameOnDisk());
      if (getFileSize(filePath) <= 0) {
        setStatusMessage("getFile: error, unable to get file size for secure file: "+fi.getNameOnDisk());
        result = failureCode;
        break;
      }
      // This message replaces the more specific one that decodeFile set.
      if (decodeFile(filePath, fileNameSpec) == failureCode) {
        setStatusMessage("getFile: error, secure file encoding failed");
        result = failureCode;
        break;
      }
      // A decrypted output of 0 bytes is also reported as failure.
      if (getFileSize(fileNameSpec) <= 0) {
        setStatusMessage("getFile: error, unable to get file size for output file: "+fileNameSpec);
        result = failureCode;
        break;
      }
      result = successCode;
    } while (false);
    return result;
  }

  /**
   * Deletes rows sharing the leader's user, server, name and hash that have leader=0, and returns
   * how many were deleted. No files are removed, because followers own none.
   */
  int deleteFollowers(String userId,String server,DocFile doc) {
    int affectedRows;
    SQLiteDatabase db=getWritableDatabase();
    affectedRows=db.delete("securefiles", "user_name = ? and user_server = ? and name = ? and hash = ? and leader = 0 ",new String[]{userId,server,doc.getName(),doc.getHash()});
    db.close();
    return affectedRows;
  }

  /**
   * Returns 0 for a null or empty list.
   */
  int countLeaders(List<DocFile> list) {
    int result = 0;
    if ((list!=null)&&(list.size()!=0)) {
      for (DocFile doc:list) {
        result=doc.isLeader?(result+1):result;
      }
    }
    return result;
  }

  /**
   * Returns -1 for an empty path. File.length gives 0 for a missing file, so callers' checks for
   * <= 0 treat missing and empty files alike.
   */
  long getFileSize(String filePath) {
    long result = -1;
    File file;
    if (TextUtils.isEmpty(filePath)) {
      return result;
    }
    file = new File(filePath);
    result = file.length();
    return result;
  }

  /**
   * Only versions below 3 trigger a rebuild.
   */
  boolean needsRecreate(int oldVersion) {
    boolean result=false;
    if (oldVersion < 3) {
      result=true;
    }
    return result;
  }

  /**
   * Returns the first row matching id, user and server. Returns null, with a status message, on
   * bad input, a null cursor or no match.
   */
  public DocFile getFile(String userId,String server,int fileId) {
    DocFile result;
    SQLiteDatabase db;
    result=null;
    do {
      if ((fileId<0)||(!isReady())||TextUtils.isEmpty(userId)||TextUtils.isEmpty(server)) {
        setStatusMessage("getFile: error, missing required parameters");
        break;
      }
      // The DocFile is created before the query and set back to null on every failure path.
      result=new DocFile();
      db = getReadableDatabase();
      String[] columns={"id","name","sec_name","size","sec_size","file_id","user_name","doc_type","folder_id","version","hash","leader","modified","user_server"};
      String selection = "file_id =? and user_name =? and user_server =? ";
      Cursor cur = db.query("securefiles", columns, selection, new String[]{""+fileId,userId,server}, null, null, null, null);
      if (cur==null) {
        db.close();
        setStatusMessage("getFile: error, null cursor");
        result=null;
        break;
      }
      if (!cur.moveToFirst()) {
        cur.close();
        db.close();
        setStatusMessage("getFile: no entry found in db for doc_id: " + fileId);
        result = null;
        break;
      }
      // Indices follow the order of the columns array. Index 0 ("id") is not copied.
      result.setName(cur.getString(1));
      result.setNameOnDisk(cur.getString(2));
      result.setSize(cur.getLong(3));
      result.setSizeOnDisk(cur.getLong(4));
      result.setDocId(cur.getInt(5));
      result.setUser(cur.getString(6));
      result.setDocType(cur.getInt(7));
      result.setFolderId(cur.getInt(8));
      result.setVersion(cur.getInt(9));
      result.setHash(cur.getString(10));
      // leader is stored as the integer 1 or 0.
      result.setLeader(cur.getInt(11)==1);
      result.setModified(new Date(cur.getLong(12)));
      result.setServer(cur.getString(13));
      cur.close();
      db.close();
    } while (false);
    return result;
  }

  /**
   * Returns the first row with the same user, server, name and hash, or null. This is the lookup
   * that addFile uses to find a leader.
   */
  public DocFile getFileByHash(String userId,String server,String fileName,String fileHash) {
    DocFile result;
    SQLiteDatabase db;
    do {
      if (TextUtils.isEmpty(userId)||TextUtils.isEmpty(server)||(!isReady())||TextUtils.isEmpty(fileName)||TextUtils.isEmpty(fileHash)) {
        setStatusMessage("getFile: error, missing required parameters");
        result=null;
        break;
      }
      result=new DocFile();
      db = getReadableDatabase();
      String[] columns = {"id", "name", "sec_name", "size", "sec_size", "file_id", "user_name", "doc_type", "folder_id", "version", "hash", "leader", "modified", "user_server"};
      String selection = "user_name =? and user_server =? and name =?  and hash = ? ";
      Cursor cur = db.query("securefiles", columns, selection, new String[]{userId, server, fileName, fileHash}, null, null, null, null);
      if (cur==null) {
        db.close();
        setStatusMessage("getFile: error, null cursor");
        result=null;
        break;
      }
      if (!cur.moveToFirst()) {
        cur.close();
        db.close();
        setStatusMessage("getFile: no entry found in db for userId: " + userId+", fileName: "+fileName+", fileHash: "+fileHash);
        result = null;
        break;
      }
      result.setName(cur.getString(1));
      result.setNameOnDisk(cur.getString(2));
      result.setSize(cur.getLong(3));
      result.setSizeOnDisk(cur.getLong(4));
      result.setDocId(cur.getInt(5));
      result.setUser(cur.getString(6));
      result.setDocType(cur.getInt(7));
      result.setFolderId(cur.getInt(8));
      result.setVersion(cur.getInt(9));
      // The row's hash is not copied into the result. It is only compared below.
      String recallHash = cur.getString(10);
      result.setLeader(cur.getInt(11)==1);
      result.setModified(new Date(cur.getLong(12)));
      result.setServer(cur.getString(13));
      cur.close();
      db.close();
      // Rejects the row when its stored hash is empty or differs from fileHash, ignoring case.
      if ((TextUtils.isEmpty(recallHash))||(!recallHash.equalsIgnoreCase(fileHash))) {
        setStatusMessage("getFile: error, result fileHash mismatch");
        result = null;
        break;
      }
    } while (false);
    return result;
  }

  /**
   * Adds the "SecureFileMgr: " prefix, or returns "" when no message is set.
   */
  public String getStatusMessage() {
    return TextUtils.isEmpty(statusMessage)?"":("SecureFileMgr: "+statusMessage);
  }

  /**
   * Resolves a stored sec_name inside the secure files directory.
   */
  String filePath(String nameOnDisk) {
    return joinPath(app.getSecureFilesDir(),nameOnDisk);
  }

  String securePath(String userId, String server,int fileType, int fileId) {
    return joinPath(app.getSecureFilesDir(), buildSecureName(userId,server,fileType,fileId));
  }

  /**
   * Example: user "bob", server "srv", a favorite, id 42 gives "USR_<n>__FAVID_42", where n is the
   * absolute value of "bob:srv".hashCode().
   */
  String buildSecureName(String userId, String server,int fileType, int fileId) {
    return "USR_"+Math.abs((userId+":"+server).hashCode())+"__"+docTypeName(fileType)+"_"+fileId;
  }

  /**
   * Any type other than favoriteType maps to CACHID.
   */
  String docTypeName(int fileType) {
    return (fileType== favoriteType)?"FAVID":"CACHID";
  }

  // a fileType of -1 selects all document types
  public List<DocFile> getFiles(String userId,String server,int fileType,boolean leadersOnly) {
    List<DocFile> docFiles;
    SQLiteDatabase db = null;
    String where="user_name =? and user_server =? ";
    String[] whereParams;
    Cursor cur;
    DocFile f;
    String[] columns={"id","name","sec_name","size","sec_size","file_id","user_name","doc_type","folder_id","version","hash","leader","modified","user_server"};

    docFiles = new ArrayList();
    // index first counts the placeholders to size the array, then is reused to fill it. For
    // example, fileType 2 with leadersOnly gives 4 parameters: {userId, server, "2", "1"}.
    int index=2;
    if (fileType!=-1) {
      index++;
      where+=" and doc_type =? ";
    }
    if (leadersOnly) {
      index++;
      where+=" and leader =? ";
    }
    whereParams=new String[index];
    whereParams[0]=userId;
    whereParams[1]=server;
    index=2;
    if (fileType!=-1) {
      whereParams[index]=""+fileType;
      index++;
    }
    if (leadersOnly) {
      whereParams[index]="1";
    }
    // A NullPointerException from opening the database leaves db null, which is then reported as a
    // null db.
    try {
      db = getReadableDatabase();
    } catch(NullPointerException e) {}
    if (db == null) {
      setStatusMessage("getFiles: error, null db");
      docFiles = null;
    } else {
      cur = db.query("securefiles", columns, where, whereParams, null, null, null, null);
      if (cur == null) {
        db.close();
        setStatusMessage("getFiles: error, null cursor");
        docFiles = null;
      } else {
        // Builds one DocFile per row. No rows gives an empty list; null is returned only for a
        // null db or a null cursor.
        if (cur.moveToFirst()) {
          do {
            f = new DocFile();
            f.setName(cur.getString(1));
            f.setNameOnDisk(cur.getString(2));
            f.setSize(cur.getLong(3));
            f.setSizeOnDisk(cur.getLong(4));
            f.setDocId(cur.getInt(5));
            f.setUser(cur.getString(6));
            f.setDocType(cur.getInt(7));
            f.setFolderId(cur.getInt(8));
            f.setVersion(cur.getInt(9));
            f.setHash(cur.getString(10));
            f.setLeader((cur.getInt(11) == 1));
            f.setModified(new Date(cur.getLong(12)));
            f.setServer(cur.getString(13));
            docFiles.add(f);
          } while (cur.moveToNext());
        }
        cur.close();
        db.close();
      }
    }
    return docFiles;
  }

  /**
   * Removes every row for all users and calls app.clearSecureFiles. dbIn is not closed here,
   * because the caller owns it.
   */
  public void deleteAll(SQLiteDatabase dbIn) {
    dbIn.delete("securefiles", null, null);
    app.clearSecureFiles();
  }

  /**
   * Prints the count of rows, the count of leaders and a listing of the entries for the user to
   * standard output.
   */
  void dumpCache(String userId,String server) {
    List<DocFile> list=getFiles(userId,server,-1,false);
    if ((list==null)||(list.size()==0)) {
      System.out.println("dumpCache: cache is empty");
      return;
    }
    System.out.println("dumpCache: cache size: "+list.size()+", files: "+countLeaders(list));
    int index=0;
    System.out.println("dumpCache: start of listing: ---------------------------");
    for (DocFile doc:list) {
      System.out.println("Entry "+(++index)+": "+doc.toString());
      // index is incremented before printing, so at most 21 entries appear. The skip notice also
      // prints when there are exactly 21.
      if (index>20) {
        System.out.println("dumpCache: Too many entries to display in log, skipping...");
        break;
      }
    }
    System.out.println("dumpCache: end of listing: ---------------------------");
  }

  /**
   * Returns no code, and invalid input or an unknown id is ignored without a message.
   */
  public void removeFile(String user,String server,int fileId) {
    DocFile doc;
    SQLiteDatabase db;
    do {
      if ((fileId<0)||(TextUtils.isEmpty(user))) {
        break;
      }
      doc = getFile(user,server,fileId);
      if (doc == null) {
        break;
      }
      db=getWritableDatabase();
      db.delete("securefiles", "user_name = ? and user_server = ? and file_id = ? ",new String[]{user,server,""+fileId});
      db.close();
      // Removing a leader also removes its followers' rows and the shared encrypted file. Removing
      // a follower deletes only its row and leaves the leader's file in place.
      if (doc.isLeader) {
        deleteFollowers(user,server,doc);
        deleteFile(filePath(doc.getNameOnDisk()));
      }
      dumpCache(user,server);
    } while(false);
  }

  public int getFileCount(String user,String server) {
    return getFileCountByType(user,server,anyType);
  }

  /**
   * Counts leader rows only, so followers are excluded. anyType counts every type. Returns -1 when
   * the database cannot be opened and 0 on a null cursor.
   */
  public int getFileCountByType(String user,String server,int fileType) {
    int count = 0;
    String sql;
    Cursor cur;
    SQLiteDatabase db = null;

    // The leader placeholder always receives "1". The doc_type placeholder is appended and filled
    // only for a specific type.
    sql = "SELECT * FROM securefiles where user_name =? and user_server =?  and leader =? ";
    if (fileType!=anyType) {
      sql+=" and doc_type =? ";
    }

    try {
      db = getReadableDatabase();
    } catch(NullPointerException e) {}
    if (db == null) {
      setStatusMessage("getFileCount: error, null db");
      count = -1;
    } else {
      if (fileType!=anyType) {
        cur = db.rawQuery(sql, new String[] {user, server, "1", ""+fileType});
      } else {
        cur = db.rawQuery(sql, new String[] {user, server, "1"});
      }
      if (cur == null) {
        db.close();
        setStatusMessage("getFileCount: error, null cursor");
      } else {
        // getCount gives the number of matching rows.
        count = cur.getCount();
        cur.close();
        db.close();
      }
    }

    return count;
  }

  /**
   * Opens a writable database so that deleteAll can clear it, then closes the handle itself.
   */
  public void clearAll() {
    SQLiteDatabase db;

    db = getWritableDatabase();
    deleteAll(db);
    db.close();
  }

  /**
   * Sums the plaintext size of leader rows. SQLite's TOTAL gives 0.0 when no rows match, which
   * reads as 0. A null cursor also yields 0.
   */
  public long getTotalSize(String user,String server) {
    String sql;
    long result=0;
    int columnIndex;
    // Counting leaders only means that content shared through followers is counted once.
    sql = "SELECT  TOTAL(size) as grand_total FROM securefiles where user_name =? and user_server =? and leader =? ";
    SQLiteDatabase db=getReadableDatabase();
    Cursor cursor = db.rawQuery(sql,new String[] {user,server,"1"});
    if (cursor==null) {
      db.close();
      return result;
    }
    columnIndex = cursor.getColumnIndex("grand_total");
    if (cursor.moveToFirst()) {
      if (columnIndex!=-1) {
        result = cursor.getLong(columnIndex);
      }
    }
    cursor.close();
    db.close();
    return result;
  }

  void setStatusMessage(String statusMessage) {
    this.statusMessage=statusMessage;
  }

  /**
   * encodeFile, decodeFile, addFile, exportFile, getFile and getFileByHash all require this check
   * to pass.
   */
  boolean isReady() {
    return ((app!=null)&&(!TextUtils.isEmpty(app.getSecureFilesDir()))&&(!TextUtils.isEmpty(app.getReplicationKey())));
  }

  /**
   * Paths are joined with "/" and no normalization, so a directory that ends in "/" gives "//".
   */
  String joinPath(String directory,String fileName) {
    return directory+"/"+fileName;
  }

  /**
   * Creates the table. sec_name names the encrypted file, which can be shared, leader is 1 or 0,
   * and modified holds milliseconds.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    resetStatus();
    String query ="CREATE TABLE securefiles(id INTEGER PRIMARY KEY,name TEXT,sec_name TEXT,size INTEGER,sec_size INTEGER,file_id INTEGER,user_name TEXT,doc_type INTEGER,folder_id INTEGER,version INTEGER,hash TEXT,leader INTEGER,modified INTEGER,user_server TEXT)";
    db.execSQL(query);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    String query;
    // From versions below 3, all rows and secure files are cleared before the table is dropped and
    // recreated. As a result, no encrypted file is left without a row.
    if (needsRecreate(oldVersion)) {
      deleteAll(db);
      query = "DROP TABLE IF EXISTS securefiles";
      db.execSQL(query);
      onCreate(db);
    }
  }

  /**
   * Sets the message to "", so getStatusMessage then returns "".
   */
  void resetStatus() {
    statusMessage="";
  }

  /**
   * Formats the leader-only total from getTotalSize with DocFile.formatBytes.
   */
  public String formatTotalSize(String user,String server) {
    return DocFile.formatBytes(getTotalSize(user,server));
  }
}
