/*
 * Holds one event as a type string plus its JSON payload, lets it travel between Android
 * components as a Parcelable, and gives the clone its own JSON object. It reads sort time,
 * calendar date, ids and an identity key from that JSON. generateCommitFormData turns the JSON
 * into upload form data. For each file to upload it creates an attachment object keyed by the JSON
 * path it fills, and stores the same objects in _mapFormInputStreamObject. onFormResponse must
 * come after that call: it reads each stored path from the server response, hands the returned URL
 * to the attachment's copyTo, then clears the map.
 */
package com.velvivex.toddlercare.data.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ParcelableUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToddlerEvInfo implements Parcelable, Cloneable{
    /**
     * Built on the first getIdentify call from type and the JSON id, then reused, so later changes
     * to type or json do not update it.
     */
    private EvIdentify cachedEvIdentify;
    public String type = null;
    public JSONObject json = null;
    /**
     * Filled on the first successful getEventType call; like the identity cache it is never reset
     * when type or json change.
     */
    private Event.EventType cachedET;

    public ToddlerEvInfo() {
        super();
    }

    public ToddlerEvInfo(String type, JSONObject json) {
        this.type = type;
        this.json = json;
    }

    /**
     * Looks the type up only while the cache is null, so a null result from
     * Event.getEventTypeByInfo is retried on every call.
     */
    public Event.EventType getEventType() {
        if (null == cachedET) {
            cachedET = Event.getEventTypeByInfo(type, json);
        }
        return cachedET;
    }

    /**
     * Immutable key pairing an event type with its server id, so events can be matched and stored
     * in hash-based collections.
     */
    public static final class EvIdentify {
        public final String type;
        public final int    id;

        public EvIdentify(String type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public String toString() {
            return type + " " + id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (null == o || o.getClass() != getClass())
                return false;

            EvIdentify t = (EvIdentify) o;
            // The type comparison ignores case. When it fails, super.equals is Object identity,
            // which the first check already ruled out, so the result is false.
            if (type.equalsIgnoreCase(t.type) && id == t.id)
                return true;
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // A null type counts as 0, so a null type with id 5 hashes to 5.
            return (type == null ? 0 : type.hashCode()) ^ id;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor, which reads type before json. The two
        // cached fields are not written and are rebuilt lazily after unparcelling.
        dest.writeString(type);
        ParcelableUtility.writeJSONObject(dest, json);
    }

    protected ToddlerEvInfo(Parcel in) {
        this.type = in.readString();
        this.json = ParcelableUtility.readJSONObject(in);
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field by reference, including both caches and
            // _mapFormInputStreamObject. Only json is then replaced, by re-parsing its encoded
            // text.
            ToddlerEvInfo e = (ToddlerEvInfo) super.clone();
            e.type = this.type;
            if (null != json) {
                e.json = Network.parseJSONObject(Network.encodeJSONObject(json));
            }
            return e;
        } catch (CloneNotSupportedException e) {
            // Won't happen
            throw new AssertionError(e);
        }
    }

    /**
     * Uses "time" when present and falls back to "created_time". It returns null when json is null
     * or neither key exists.
     */
    public GregorianCalendar getSortTime() {
        if (null == json) {
            return null;
        }
        if (json.has("time")) {
            return BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "time"));
        }
        if (json.has("created_time")) {
            return BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "created_time"));
        }
        return null;
    }

    /**
     * Drops the time of day from the sort time. For example, 14:30 on a given day becomes 00:00 on
     * that day.
     */
    public GregorianCalendar getEventDate() {
        GregorianCalendar date = getSortTime();
        if (null == date) {
            return null;
        }

        int year = date.get(GregorianCalendar.YEAR);
        int month = date.get(GregorianCalendar.MONTH);
        int day = date.get(GregorianCalendar.DAY_OF_MONTH);
        return new GregorianCalendar(year, month, day);
    }

    /**
     * Returns -1 when json is null or has no usable "id". getCreatorId and getCommunityId use 0
     * for the same case.
     */
    public int getID() {
        if (null == json) {
            return -1;
        }
        return Network.parseIntValue(json, "id", -1);
    }

    public int getCreatorId() {
        if (null == json) {
            return 0;
        }
        return Network.parseIntValue(json, "creator_id", 0);
    }

    /**
     * Unlike getSortTime, this reads only "created_time" and never "time".
     */
    public GregorianCalendar getCreatedTime() {
        if (null == json || !json.has("created_time")) {
            return null;
        }
        return BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(json, "created_time"));
    }

    public int getCommunityId() {
        if (null == json) {
            return 0;
        }
        return Network.parseIntValue(json, "community_id", 0);
    }

    /**
     * The id is taken at the first call. If that happens before the JSON has an id, the cached key
     * keeps -1.
     */
    public EvIdentify getIdentify() {
        if (null == cachedEvIdentify) {
            cachedEvIdentify = new EvIdentify(type, getID());
        }
        return cachedEvIdentify;
    }

    /**
     * parameters is the request body. attachments maps each file's JSON path, the value its
     * getName returns, to the object that supplies the file.
     */
    public static class CommitFormData {
        public JSONObject  parameters  = new JSONObject();
        public Map<String, Object> attachments = new HashMap<String, Object>();
    }

    /**
     * Resets the shared map on every call, so only the latest call's attachments are matched by
     * onFormResponse. The body starts as a re-parsed copy of json, so the edits below leave json
     * itself untouched. Which fields become attachments depends on the event type. Other types get
     * the plain copy with no attachments.
     */
    public CommitFormData generateCommitFormData() {
        _mapFormInputStreamObject = new HashMap<String, Network.FormInputStreamObject>();

        CommitFormData cfd = new CommitFormData();

        cfd.parameters = Network.parseJSONObject(Network.encodeJSONObject(json));
        try {
            if (getEventType() == Event.ET_Poll) {
                final JSONArray jsonChoices = cfd.parameters.optJSONArray("choices");
                if (null != jsonChoices) {
                    for (int i = 0; i < jsonChoices.length(); i++) {
                        final JSONObject jsonChoice = jsonChoices.optJSONObject(i);
                        if (null == jsonChoice) {
                            continue;
                        }
                        // optString yields "" for a missing icon, and an attachment is still
                        // created for it. The icon field is replaced with the key while the
                        // original value feeds the photo object. For example, choice 2 gets path
                        // "$.choices[2].icon", icon "filename2" and file "filename2.jpg".
                        String url = jsonChoice.optString("icon");
                        final String jsonPath = String.format("$.choices[%d].icon", i);
                        final String key = String.format("filename%d", i);
                        jsonChoice.put("icon", key);
                        Network.FormPhotoObject fpo = new Network.FormPhotoObject(url) {
                            @Override
                            public String getName() {
                                return jsonPath;
                            }

                            @Override
                            public String getFileName() {
                                return String.format("%s.jpg", key);
                            }

                            @Override
                            public String getMimeType() {
                                return Mime.MIME_IMAGE_JPEG.getMimeType();
                            }
                        };
                        // Each attachment is stored under its JSON path in both maps.
                        // onFormResponse later reads that same path from the response.
                        cfd.attachments.put(fpo.getName(), fpo);
                        _mapFormInputStreamObject.put(fpo.getName(), fpo);
                    }
                }
            } else if (getEventType() == Event.ET_Broadcast) {
                // Entries with an empty url or type are skipped. Images and videos become
                // attachments, and other MIME types are left out. Unlike polls, the url values in
                // parameters stay as they are.
                final JSONArray jsonAttachments = cfd.parameters.optJSONArray("attachments");
                if (null != jsonAttachments) {
                    for (int i = 0; i < jsonAttachments.length(); i++) {
                        final JSONObject jsonAttachment = jsonAttachments.optJSONObject(i);
                        if (null == jsonAttachment) {
                            continue;
                        }

                        final String url  = jsonAttachment.optString("url");
                        String type = jsonAttachment.optString("type");
                        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(type)) {
                            continue;
                        }

                        if (Mime.isMimeImage(type)) {
                            // For example, attachment 1 of image type uses path
                            // "$.attachments[1].url" and file "image1.jpg".
                            final String jsonPath = String.format("$.attachments[%d].url", i);
                            final String key = String.format("image%d", i);

                            Network.FormPhotoObject fpo2 = new Network.FormPhotoObject(url) {
                                @Override
                                public String getName() {
                                    return jsonPath;
                                }

                                @Override
                                public String getFileName() {
                                    return String.format("%s.jpg", key);
                                }

                                @Override
                                public String getMimeType() {
                                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                                }
                            };
                            cfd.attachments.put(fpo2.getName(), fpo2);
                            _mapFormInputStreamObject.put(fpo2.getName(), fpo2);
                        } else if (Mime.isMimeVideo(type)) {
                            // Videos are sent as plain file streams named videoN.mp4. Each video
                            // also adds a second stream for its thumbnail.
                            final String jsonPath = String.format("$.attachments[%d].url", i);
                            final String key = String.format("video%d", i);

                            Network.FormFileInputStreamObject ffiso = new Network.FormFileInputStreamObject(url) {
                                @Override
                                public String getName() {
                                    return jsonPath;
                                }

                                @Override
                                public String getFileName() {
                                    return String.format("%s.mp4", key);
                                }

                                @Override
                                public String getMimeType() {
                                    return Mime.MIME_VIDEO_MP4.getMimeType();
                                }
                            };
                            cfd.attachments.put(ffiso.getName(), ffiso);
                            _mapFormInputStreamObject.put(ffiso.getName(), ffiso);

                            // The thumbnail stream is added even when "thumbnail" is missing, in
                            // which case its source is "".
                            final String thumbnailUrl = jsonAttachment.optString("thumbnail");
                            final String jsonThumbnailPath = String.format("$.attachments[%d].thumbnail", i);
                            final String thumbnailKey = String.format("thumbnail%d", i);

                            Network.FormFileInputStreamObject ffiso2 = new Network.FormFileInputStreamObject(thumbnailUrl) {
                                @Override
                                public String getName() {
                                    return jsonThumbnailPath;
                                }

                                @Override
                                public String getFileName() {
                                    return String.format("%s.jpg", thumbnailKey);
                                }

                                @Override
                                public String getMimeType() {
                                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                                }
                            };
                            cfd.attachments.put(ffiso2.getName(), ffiso2);
                            _mapFormInputStreamObject.put(ffiso2.getName(), ffiso2);
                        }
                    }
                }
            } else if (getEventType() == Event.ET_Attendance_AskForLeave || getEventType() == Event.ET_Attendance_Absence) {
                // Only one signature is attached per call, and the teacher's takes precedence.
                // Only the chosen local-file key is removed, so with both set, "sign_local_file"
                // stays in the body.
                String encodedTeacherSign = null;
                String encodedParentSign = null;
                final String keyTeacher = "teachersign";
                final String jsonPathTeacher = "$.teachersign";
                final String keyParent = "sign";
                final String jsonPathParent = "$.confirmer.sign";

                encodedTeacherSign = cfd.parameters.optString("teachersign_local_file");
                encodedParentSign = cfd.parameters.optString("sign_local_file");

                String encodedSign = null;
                String key = null;
                String jsonPath = null;
                if (!TextUtils.isEmpty(encodedTeacherSign)) {
                    encodedSign = encodedTeacherSign;
                    key = keyTeacher;
                    jsonPath = jsonPathTeacher;
                    cfd.parameters.remove("teachersign_local_file");
                } else if (!TextUtils.isEmpty(encodedParentSign)) {
                    encodedSign = encodedParentSign;
                    key = keyParent;
                    jsonPath = jsonPathParent;
                    cfd.parameters.remove("sign_local_file");
                }

                if (!TextUtils.isEmpty(encodedSign)) {
                    final String signature = encodedSign;
                    // The extension picks both file name and MIME type. "png" in any case gives
                    // teachersign.png as PNG, other extensions are sent as JPEG, and no extension
                    // gives a bare "teachersign".
                    final String ext = StorageUtility.getFileExt(signature);

                    // The chosen key is set to an empty string at the top level of parameters. For
                    // the parent signature, the response path is "$.confirmer.sign" instead.
                    cfd.parameters.put(key, "");
                    final String keySignaturePhoto = key;
                    final String signaturePath = jsonPath;
                    Network.FormFileInputStreamObject fpo = new Network.FormFileInputStreamObject(signature) {
                        @Override
                        public String getName() {
                            return signaturePath;
                        }

                        @Override
                        public String getFileName() {
                            return String.format("%s%s", keySignaturePhoto, !TextUtils.isEmpty(ext) ? "." + ext : "");
                        }

                        @Override
                        public String getMimeType() {
                            if (!TextUtils.isEmpty(ext) && ext.equalsIgnoreCase("png")) {
                                return Mime.MIME_IMAGE_PNG.getMimeType();
                            }
                            return Mime.MIME_IMAGE_JPEG.getMimeType();
                        }

                        @Override
                        public void copyTo(String file) {
                            super.copyTo(file);
                        }
                    };
                    cfd.attachments.put(fpo.getName(), fpo);
                    _mapFormInputStreamObject.put(fpo.getName(), fpo);
                }
            } else if (getEventType() == Event.ET_Health) {
                // The health signature and the health photo are handled independently, so either,
                // both or neither may be attached.
                String encodedSign = null;
                final String keySign = "signature";
                final String jsonPathSign = "$.signature";
                encodedSign = cfd.parameters.optString("sign_local_file");
                if (!TextUtils.isEmpty(encodedSign)) {
                    cfd.parameters.remove("sign_local_file");
                }

                if (!TextUtils.isEmpty(encodedSign)) {
                    final String signature = encodedSign;
                    final String ext = StorageUtility.getFileExt(signature);

                    cfd.parameters.put(keySign, "");
                    final String keySignaturePhoto = keySign;
                    Network.FormFileInputStreamObject fpo = new Network.FormFileInputStreamObject(signature) {
                        @Override
                        public String getName() {
                            return jsonPathSign;
                        }

                        @Override
                        public String getFileName() {
                            return String.format("%s%s", keySignaturePhoto, !TextUtils.isEmpty(ext) ? "." + ext : "");
                        }

                        @Override
                        public String getMimeType() {
                            if (!TextUtils.isEmpty(ext) && ext.equalsIgnoreCase("png")) {
                                return Mime.MIME_IMAGE_PNG.getMimeType();
                            }
                            return Mime.MIME_IMAGE_JPEG.getMimeType();
                        }

                        // ImageDownloader.Scheme.FILE.crop strips the file URI scheme so File gets
                        // a plain filesystem path. The result of delete is ignored. The attendance
                        // signature object above only delegates and keeps its file.
                        @Override
                        public void copyTo(String file) {
                            super.copyTo(file);
                            // The local signature file is no longer needed once copied
                            String imagePath = getPath();
                            if (ImageDownloader.Scheme.ofUri(imagePath) == ImageDownloader.Scheme.FILE) {
                                imagePath = ImageDownloader.Scheme.FILE.crop(getPath());
                            }
                            File f = new File(imagePath);
                            f.delete();
                        }
                    };
                    cfd.attachments.put(fpo.getName(), fpo);
                    _mapFormInputStreamObject.put(fpo.getName(), fpo);
                }

                String encodedPhoto = null;
                final String key = "photo";
                final String jsonPathPhoto = "$.photo";
                encodedPhoto = cfd.parameters.optString("photo_local_file");

                final String photo;
                if (!TextUtils.isEmpty(encodedPhoto)) {
                    cfd.parameters.remove("photo_local_file");
                    photo = encodedPhoto;
                    final String ext = StorageUtility.getFileExt(photo);

                    // The photo is always named photo.jpg and declared as JPEG, whatever its local
                    // extension.
                    cfd.parameters.put(key, "");
                    final String keyPhoto = key;
                    Network.FormPhotoObject fpo = new Network.FormPhotoObject(photo) {
                        @Override
                        public String getName() {
                            return jsonPathPhoto;
                        }

                        @Override
                        public String getFileName() {
                            return String.format("%s.jpg", keyPhoto);
                        }

                        @Override
                        public String getMimeType() {
                            return Mime.MIME_IMAGE_JPEG.getMimeType();
                        }
                    };
                    cfd.attachments.put(fpo.getName(), fpo);
                    _mapFormInputStreamObject.put(fpo.getName(), fpo);
                }
            }
        } catch (JSONException je) {
            // On a JSON error the partly built form data is still returned, with whatever
            // attachments were gathered before it.
            je.printStackTrace();
        }
        return cfd;
    }

    /**
     * Set by generateCommitFormData and consumed then nulled by onFormResponse. It holds the same
     * path-to-object pairs as the returned attachments.
     */
    public Map<String, Network.FormInputStreamObject> _mapFormInputStreamObject;

    /**
     * Does nothing if no form was generated or the response was already handled. For example, the
     * path "$.attachments[0].url" is read from the response, and a non-empty value is passed
     * through BabyUtility.formatPhotoUrl to that attachment's copyTo. Paths missing from the
     * response are skipped.
     */
    public void onFormResponse(JSONObject resp) {
        if (null == _mapFormInputStreamObject) {
            return;
        }

        for (String path : _mapFormInputStreamObject.keySet()) {
            String url;
            try {
                url = JsonPath.parse(resp.toString()).read(path);
            } catch (PathNotFoundException e) {
                continue;
            }
            Network.FormInputStreamObject fiso = _mapFormInputStreamObject.get(path);
            if (null != fiso && !TextUtils.isEmpty(url)) {
                fiso.copyTo(BabyUtility.formatPhotoUrl(url));
            }
        }

        // Clearing the map makes a second call for the same form a no-op.
        _mapFormInputStreamObject = null;
    }

    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ToddlerEvInfo> CREATOR = new Parcelable.Creator<ToddlerEvInfo>() {
        @Override
        public ToddlerEvInfo createFromParcel(Parcel in) {
            return new ToddlerEvInfo(in);
        }

        @Override
        public ToddlerEvInfo[] newArray(int size) {
            return new ToddlerEvInfo[size];
        }
    };
}
