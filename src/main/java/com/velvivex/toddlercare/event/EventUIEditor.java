/*
 * Fills the inherited table from event kind to fragment class in the constructor, pairing each
 * BabyEvent kind with the fragment class used for it. Classes imported from the library package
 * are used as they are, while the unimported ones resolve to this package. For example,
 * GENERAL_AUTHORIZATION maps to this package's GeneralAuthFragment subclass rather than the
 * library one.
 */
package com.velvivex.toddlercare.event;

import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.event.Defecate2Fragment;
import com.velvivex.itofoolibrary.event.DefecateFragment;
import com.velvivex.itofoolibrary.event.HealthFragment;
import com.velvivex.itofoolibrary.event.IntimateReminderFragment;
import com.velvivex.itofoolibrary.event.NurseFragment;
import com.velvivex.itofoolibrary.event.PickupKidFragment;
import com.velvivex.itofoolibrary.event.PottyTrainingFragment;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.event.TemperatureFragment;

public class EventUIEditor extends com.velvivex.itofoolibrary.event.EventUIEditor {
	public EventUIEditor() {
		put(BabyEvent.DRINKMILK, MilkFragment.class);
		put(BabyEvent.DRINKWATER, DrinkWaterFragment.class);
		// All six meal kinds, SUBFOOD through SNACK, share one fragment class.
		put(BabyEvent.SUBFOOD, Diet2Fragment.class);
		put(BabyEvent.BREAKFAST, Diet2Fragment.class);
		put(BabyEvent.LUNCH, Diet2Fragment.class);
		put(BabyEvent.SUPPER, Diet2Fragment.class);
		put(BabyEvent.EXTRAMEAL, Diet2Fragment.class);
		put(BabyEvent.SNACK, Diet2Fragment.class);
		put(BabyEvent.APPETITE, AppetiteFragment.class);
		// The two defecate kinds map to different classes, DefecateFragment and Defecate2Fragment.
		put(BabyEvent.DEFECATE, DefecateFragment.class);
		put(BabyEvent.DEFECATEV2, Defecate2Fragment.class);
		put(BabyEvent.DIAPER, DiaperFragment.class);
		put(BabyEvent.SLEEP, SleepFragment.class);
		put(BabyEvent.DRUG, DrugFragment.class);
		// Seven hygiene kinds, BATH through CLEANHIP, share CleanFragment.
		put(BabyEvent.BATH, CleanFragment.class);
		put(BabyEvent.CLEANNOSE, CleanFragment.class);
		put(BabyEvent.CUTNAIL, CleanFragment.class);
		put(BabyEvent.BRUSHTEETH, CleanFragment.class);
		put(BabyEvent.WASHHAND, CleanFragment.class);
		put(BabyEvent.WASHFACE, CleanFragment.class);
		put(BabyEvent.CLEANHIP, CleanFragment.class);
		put(BabyEvent.TEMPERATURE, TemperatureFragment.class);
		// ACCIDENT has Accident2Fragment, while NEWFOUND, INDIVIDUAL_DEVELOPMENT and REMARK share
		// AccidentFragment.
		put(BabyEvent.ACCIDENT, Accident2Fragment.class);
		put(BabyEvent.NEWFOUND, AccidentFragment.class);
		put(BabyEvent.INDIVIDUAL_DEVELOPMENT, AccidentFragment.class);
		put(BabyEvent.REMARK, AccidentFragment.class);
		// ARRIVAL and LEAVE share SchoolFragment; ACTIVITY, EMOTION, COURSE and LEARNINGZONE share
		// AENEventFragment, with NEEDS between them on its own class.
		put(BabyEvent.ARRIVAL, SchoolFragment.class);
		put(BabyEvent.LEAVE, SchoolFragment.class);
		put(BabyEvent.ACTIVITY, AENEventFragment.class);
		put(BabyEvent.EMOTION, AENEventFragment.class);
		put(BabyEvent.NEEDS, NeedsFragment.class);
		put(BabyEvent.COURSE, AENEventFragment.class);
		put(BabyEvent.LEARNINGZONE, AENEventFragment.class);
		put(BabyEvent.ABSENCE, AbsenceFragment.class);
		put(BabyEvent.BREAST, NurseFragment.class);
		put(BabyEvent.BROADCAST, BroadcastFragment.class);
		// The first and second medicine authorization kinds get separate fragments.
		put(BabyEvent.MEDICINE_AUTHORIZATION, MedicineAuthorizationFragment.class);
		put(BabyEvent.PICKUP_KIDS_AUTHORIZATION, PickupKidFragment.class);
		put(BabyEvent.GENERAL_AUTHORIZATION, GeneralAuthFragment.class);
		put(BabyEvent.HEALTH, HealthFragment.class);
		put(BabyEvent.MEDICINE_AUTHORIZATION_V2, MedicineAuthorizationV2Fragment.class);
		put(BabyEvent.ASK_FOR_LEAVE, AskForLeaveFragment.class); //请假
		put(BabyEvent.QUESTIONNAIRE, SurveyFragment.class); //问卷调查
		put(BabyEvent.CHANGEDRESSES, ChangeDressesFragment.class); //换衣服


		put(BabyEvent.POTTYTRAINING, PottyTrainingFragment.class); //如厕
        put(BabyEvent.REPORT, ReportFragment.class);  //报备
        //自定义字段
        put(BabyEvent.USERDEFINE, TableFragment.class);
        put(BabyEvent.CHARGE, ChargeFragment.class);
        put(BabyEvent.REMINDER, IntimateReminderFragment.class);

    }
}
