/*
 * Static helpers that send department changes to the kidsrun/service endpoint and, on success,
 * mirror them into the BabyData singleton before handing the raw result to the caller's callback.
 * Add, edit and the two membership edits use submitFormData with a request command and an encoded
 * JSON "parameters" field. Add and edit may also attach a locally picked logo as a JPEG part,
 * while delete uses postDataTask. Each result handler updates local data only when error is 0, but
 * forwards the result to a non-null callback in every case. The count helpers read teachers from
 * the Department itself and children from BabyData.
 */
package com.velvivex.toddlercare.management;

import android.text.TextUtils;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentUtils {
  public static void addDepartment(final Department department, final Network.OnOpResult callback) {
    final String URL = Network.getInstance().getDomainSSLService() + "/kidsrun/service";
    BabyData babyData = BabyData.getInstance();
    // The target community is whichever one BabyData currently holds.
    final int communityid = babyData.getCommunityId();

    JSONObject object = new JSONObject();
    // A JSONException is caught and printed, so the request still goes out with whatever fields
    // were put before the failure.
    try {
      object.put("communityid", communityid);
      object.put("name", department._name);
      object.put("slogan", department._slogan);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final Map<String, Object> formData = new HashMap<String, Object>();
    formData.put("request", ItofooProtocol.RequestCommand.ADDDEPARTMENT.getCommand());
    formData.put("parameters", Network.encodeJSONObject(object));
    // Only a locally picked logo is uploaded, as form part file1 with the filename logo.jpg.
    if (!TextUtils.isEmpty(department._local_logo)) {
      Network.FormPhotoObject logo = new Network.FormPhotoObject(department._local_logo) {
        @Override
        public String getName() {
          return "file1";
        }

        @Override
        public String getFileName() {
          return "logo.jpg";
        }

        @Override
        public String getMimeType() {
          return Mime.MIME_IMAGE_JPEG.getMimeType();
        }
      };
      formData.put("file1", logo);
    }
    Network.getInstance().submitFormData("kidsrun/service", formData, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, JSONObject data, int error) {
        // Local data changes only on error 0 with a positive departmentid in the reply. If optInt
        // finds no departmentid it returns 0, and the department is then not stored.
        if (error == 0) {
          int departmentid = data.optInt("departmentid");
          String logo = data.optString("logo");
          if (departmentid > 0) {
            department._classId = departmentid;
            // Clearing the local path after the server accepted the logo keeps a later edit from
            // uploading the same file again.
            department._local_logo = null;
            department._logo = logo;
            if (!TextUtils.isEmpty(logo)) {
              Object fileObject = formData.get("file1");
              if (fileObject instanceof Network.FormPhotoObject) {
                Network.FormPhotoObject logoObject = (Network.FormPhotoObject) fileObject;
                // Passes the formatted URL of the returned logo to copyTo on the uploaded photo
                // object.
                logoObject.copyTo(BabyUtility.formatPhotoUrl(logo));
              }
            }
            // Only a successful reply adds the department to BabyData, so a failed request leaves
            // local data unchanged.
            BabyData.getInstance().addDepartment(department);
          }
        }
        // Forwarded whatever the error code, so the caller can report failures itself.
        if (callback != null) {
          callback.onOpResult(taskid, op, data, error);
        }
      }
    });
  }

  /**
   * Sends the id and the current remote logo along with name and slogan. A success reply without a
   * positive departmentid leaves BabyData untouched.
   */
  public static void editDepartment(final Department department, final Network.OnOpResult callback) {
    JSONObject object = new JSONObject();
    try {
      object.put("departmentid", department._classId);
      object.put("name", department._name);
      object.put("logo", department._logo);
      object.put("slogan", department._slogan);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final Map<String, Object> formData = new HashMap<String, Object>();
    formData.put("request", ItofooProtocol.RequestCommand.EDITDEPARTMENT.getCommand());
    formData.put("parameters", Network.encodeJSONObject(object));
    if (!TextUtils.isEmpty(department._local_logo)) {
      Network.FormPhotoObject logo = new Network.FormPhotoObject(department._local_logo) {
        @Override
        public String getName() {
          return "file1";
        }

        @Override
        public String getFileName() {
          return "logo.jpg";
        }

        @Override
        public String getMimeType() {
          return Mime.MIME_IMAGE_JPEG.getMimeType();
        }
      };
      formData.put("file1", logo);
    }
    Network.getInstance().submitFormData("kidsrun/service", formData, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, JSONObject data, int error) {
        if (error == 0) {
          int departmentid = data.optInt("departmentid");
          String logo = data.optString("logo");
          if (departmentid > 0) {
            department._classId = departmentid;
            department._local_logo = null;
            department._logo = logo;
            if (!TextUtils.isEmpty(logo)) {
              Object fileObject = formData.get("file1");
              if (fileObject instanceof Network.FormPhotoObject) {
                Network.FormPhotoObject logoObject = (Network.FormPhotoObject) fileObject;
                logoObject.copyTo(BabyUtility.formatPhotoUrl(logo));
              }
            }
            BabyData.getInstance().editDepartment(department);
          }
        }
        if (callback != null) {
          callback.onOpResult(taskid, op, data, error);
        }
      }
    });
  }

  /**
   * Builds one "owner" array, adds first and then deletes, and sends it with the EDITDEPARTMENT
   * command. Example: usersToAdd ["a"] and usersToRemove ["b"] give
   * [{account:"a",op:"add"},{account:"b",op:"delete"}]. Both lists are dereferenced, so null lists
   * throw. On success, _teachers is replaced wholesale with the teachers array passed in rather
   * than by applying the operations.
   */
  public static void modifyDepartmentTeachers(final Department department, final JSONArray teachers, ArrayList<String> usersToAdd, ArrayList<String> usersToRemove, final Network.OnOpResult callback) {
    JSONObject object = new JSONObject();
    try {
      object.put("departmentid", department._classId);
      JSONArray jsArray = new JSONArray();

      if (!usersToAdd.isEmpty()) {
        for (int i = 0; i < usersToAdd.size(); i++) {
          JSONObject jsObject = new JSONObject();
          jsObject.put("account", usersToAdd.get(i));
          jsObject.put("op", "add");
          jsArray.put(jsObject);
        }
      }
      if (!usersToRemove.isEmpty()) {
        for (int i = 0; i < usersToRemove.size(); i++) {
          JSONObject jsObject = new JSONObject();
          jsObject.put("account", usersToRemove.get(i));
          jsObject.put("op", "delete");
          jsArray.put(jsObject);
        }
      }
      object.put("owner", jsArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final Map<String, Object> formData = new HashMap<String, Object>();
    formData.put("request", ItofooProtocol.RequestCommand.EDITDEPARTMENT.getCommand());
    formData.put("parameters", Network.encodeJSONObject(object));
    Network.getInstance().submitFormData("kidsrun/service", formData, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, JSONObject data, int error) {
        if (error == 0) {
          data.optInt("departmentid");
          department._teachers = teachers;
          BabyData.getInstance().modifyDepartmentTeachers(department);
        }
        if (callback != null) {
          callback.onOpResult(taskid, op, data, error);
        }
      }
    });
  }

  /**
   * Same shape as modifyDepartmentTeachers, but keyed by babyid under "baby". On success BabyData
   * receives the full babies list together with the added and removed ids.
   */
  public static void modifyDepartmentBabies(final Department department, final ArrayList<BabyInformation> babies, final ArrayList<Integer> babiesToAdd, final ArrayList<Integer> babiesToRemove, final Network.OnOpResult callback) {
    JSONObject object = new JSONObject();
    try {
      object.put("departmentid", department._classId);
      JSONArray jsArray = new JSONArray();

      if (!babiesToAdd.isEmpty()) {
        for (int i = 0; i < babiesToAdd.size(); i++) {
          JSONObject jsObject = new JSONObject();
          jsObject.put("babyid", babiesToAdd.get(i));
          jsObject.put("op", "add");
          jsArray.put(jsObject);
        }
      }
      if (!babiesToRemove.isEmpty()) {
        for (int i = 0; i < babiesToRemove.size(); i++) {
          JSONObject jsObject = new JSONObject();
          jsObject.put("babyid", babiesToRemove.get(i));
          jsObject.put("op", "delete");
          jsArray.put(jsObject);
        }
      }
      object.put("baby", jsArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final Map<String, Object> formData = new HashMap<String, Object>();
    formData.put("request", ItofooProtocol.RequestCommand.EDITDEPARTMENT.getCommand());
    formData.put("parameters", Network.encodeJSONObject(object));
    Network.getInstance().submitFormData("kidsrun/service", formData, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, JSONObject data, int error) {
        if (error == 0) {
          data.optInt("departmentid");
          BabyData.getInstance().modifyDepartmentBabies(department, babies, babiesToAdd, babiesToRemove);
        }
        if (callback != null) {
          callback.onOpResult(taskid, op, data, error);
        }
      }
    });
  }

  /**
   * On success the department is removed from BabyData before the callback runs, so the caller
   * already sees updated local data.
   */
  public static void deleteDepartment(final Department department, final Network.OnOpResult callback) {
    JSONObject object = new JSONObject();
    try {
      object.put("communityid", BabyData.getInstance().getCommunityId());
      object.put("departmentid", department._classId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELDEPARTMENT.getCommand(), "kidsrun/service", object, new Network.OnOpResult() {
      @Override
      public void onOpResult(long taskid, String op, JSONObject data, int error) {
        if (error == 0) {
          BabyData.getInstance().removeDepartment(department);
        }
        if (callback != null) {
          callback.onOpResult(taskid, op, data, error);
        }
      }
    });
  }

  /**
   * Counts the department's own _teachers JSON array; null counts as 0.
   */
  public static int getDepartmentTeachersCount(Department department) {
    int count = 0;
    if (department._teachers != null) {
      count = department._teachers.length();
    }
    return count;
  }

  /**
   * Counts children through BabyData's class membership rather than a field on Department; a null
   * result counts as 0. The fragment's delete guard depends on this local count.
   */
  public static int getDepartmentBabiesCount(Department department) {
    int count = 0;
    ArrayList<BabyInformation> children = BabyData.getInstance().getClassBabies(department);
    if (children != null) {
      count = children.size();
    }
    return count;
  }
}
