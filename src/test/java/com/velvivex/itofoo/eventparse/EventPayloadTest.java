/*
 * Round-trips three event payload models, AskForLeave, MedicineAuthV2 and Survey, through their
 * parse and encode methods. The tests check that times, flags, people, local file paths and fields
 * the model does not know survive a write and a read back.
 */
package com.velvivex.itofoo.eventparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Event payloads read by the editors and written back by them keep what they hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventPayloadTest {
    @Test
    public void askForLeaveRoundTripKeepsTimesFlagsPeopleAndUnknownFields() throws Exception {
        // The payload starts with only a "detail" field that AskForLeave has no member for. The
        // last assertion shows it is still present after encoding.
        AskForLeave leave = AskForLeave.parse(new JSONObject().put("detail", "fever"));
        // GregorianCalendar months are zero-based. The times are compared as milliseconds, so the
        // time zone does not matter.
        leave.time1 = new GregorianCalendar(2026, 2, 3, 8, 30, 0);
        leave.time2 = new GregorianCalendar(2026, 2, 5, 17, 0, 0);
        leave.wholeday = true;
        leave.reasonindex = "sick";
        leave.confirmer = new Modifier();
        leave.confirmer.id = 12;
        leave.confirmer.name = "Ann";
        JSONObject event = leave.encode();
        // The boolean wholeday is written as the integer 1, not as true.
        assertEquals(1, event.getInt("wholeday"));

        AskForLeave read = AskForLeave.parse(event);
        assertEquals(leave.time1.getTimeInMillis(), read.time1.getTimeInMillis());
        assertEquals(leave.time2.getTimeInMillis(), read.time2.getTimeInMillis());
        assertTrue(read.wholeday);
        assertEquals("sick", read.reasonindex);
        assertEquals("Ann", read.confirmer.name);
        // canceled was never set, so it reads back as null.
        assertNull(read.canceled);
        assertEquals("fever", read.encode().getString("detail"));
    }

    @Test
    public void medicineAuthorizationRoundTripKeepsDosesSignerCancelAndConfirmerSign() throws Exception {
        // nofeed is given as 1 and is read into a boolean. The signer is a nested {id, name}
        // object.
        JSONObject dose = new JSONObject().put("nofeed", 1)
                .put("signer", new JSONObject().put("id", 3).put("name", "Bo"));
        JSONObject event = new JSONObject()
                .put("explain", new JSONArray().put(new JSONObject().put("name", "syrup")
                        .put("instruction", new JSONArray().put(dose))))
                .put("confirmer", new JSONObject().put("id", 3).put("name", "Bo").put("sign", "s/1.png"))
                .put("canceled", new JSONObject().put("reason", "none"));
        MedicineAuthV2 auth = MedicineAuthV2.parseByJSONObject(event);
        assertNull(auth.canceled); // only a "canceled" with an id cancels
        // The confirmer's "sign" field is read into confirmerSignModel rather than left on
        // confirmer.
        assertEquals("s/1.png", auth.confirmerSignModel.targetPhoto);
        MedicineV2.Instruction ins = auth.explain.get(0).instruction.get(0);
        assertTrue(ins.nofeed);
        assertNotNull(ins.signer);

        // A local file set after parsing must be written by encodeToJSONObject, or the read-back
        // below would lose it.
        auth.confirmerSignModel.targetLocalFile = "file:///cache/sign2.png";
        MedicineAuthV2 read = MedicineAuthV2.parseByJSONObject(auth.encodeToJSONObject());
        assertEquals("syrup", read.explain.get(0).name);
        assertTrue(read.explain.get(0).instruction.get(0).nofeed);
        assertEquals("Bo", read.confirmer.name);
        assertEquals("file:///cache/sign2.png", read.confirmerSignModel.targetLocalFile);
        // encodeToString gives a JSON text of one explain entry, which parses back with its name.
        assertEquals("syrup", new JSONObject(read.explain.get(0).encodeToString()).getString("name"));
    }

    @Test
    public void surveyRoundTripKeepsModelAlternativesAndLocalPhotos() throws Exception {
        // The subtype given to the constructor picks the model type. "customized" yields a
        // CustomizedModel, so the cast holds.
        Survey survey = new Survey("customized");
        survey.key = "k1";
        Questionnaire.CustomizedModel model = (Questionnaire.CustomizedModel) survey.qModel;
        model.subject = "Trip?";
        model.endTime = new GregorianCalendar(2026, 4, 1, 23, 59, 59);
        // PollOptions and Alternative are inner classes, so they are created through an instance
        // with the .new syntax.
        model.pollOptions = model.new PollOptions();
        model.pollOptions.type = "multiple";
        model.pollOptions.needsign = true;
        Questionnaire.CustomizedModel.PollOptions.Alternative alt = model.pollOptions.new Alternative();
        alt.key = "a";
        alt.text = "Zoo";
        // alt.photo already exists on a new Alternative, so its local file can be set directly.
        alt.photo.targetLocalFile = "file:///cache/zoo.jpg";
        model.pollOptions.items.add(alt);

        // encodeProtocolAndLocalData writes the local photo path as well. Without it,
        // targetLocalFile would not come back.
        Survey read = Survey.parse(survey.encodeProtocolAndLocalData());
        Questionnaire.CustomizedModel back = (Questionnaire.CustomizedModel) read.qModel;
        assertEquals("customized", read.subtype);
        assertEquals("k1", read.key);
        assertEquals("Trip?", back.subject);
        assertEquals(model.endTime.getTimeInMillis(), back.endTime.getTimeInMillis());
        assertEquals("multiple", back.pollOptions.type);
        assertTrue(back.pollOptions.needsign);
        assertEquals("Zoo", back.pollOptions.items.get(0).text);
        assertEquals("file:///cache/zoo.jpg", back.pollOptions.items.get(0).photo.targetLocalFile);
        assertNull(back.intention);

        // Answered activity data: "adultnums" is read into intention.adultNums.
        JSONObject answered = new JSONObject().put("subtype", "activity").put("questionnaire", new JSONObject()
                .put("intention", new JSONObject().put("join", 1).put("adultnums", 2).put("babynums", 1)));
        Questionnaire.ActivityModel activity = (Questionnaire.ActivityModel) Survey.parse(answered).qModel;
        assertEquals(2, activity.intention.adultNums);
        // An unknown subtype makes parse return null instead of a Survey.
        assertNull(Survey.parse(new JSONObject().put("subtype", "unknown")));
        // A model that never had poll options writes no "polloptions" key.
        assertFalse(Survey.parse(answered).encodeProtocolAndLocalData().getJSONObject("questionnaire").has("polloptions"));
    }
}
