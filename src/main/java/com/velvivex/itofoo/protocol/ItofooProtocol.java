package com.velvivex.itofoo.protocol;

/**
 * The protocol between the app and its server: the commands posted to the command scripts
 * (form field "request") and the numbers of the child event types ("type" of an event).
 */
public class ItofooProtocol
{
	/**
	 * A command posted to a command script. The command string is what the server dispatches on.
	 */
	public enum RequestCommand
	{
		APPLYCOMMUNITY("APPLYCOMMUNITY"),
		CHECKWORKTIME("CHECKWORKTIME"),
		EDITUSER("EDITUSER"),
		QUERYCOMMUNITY("QUERYCOMMUNITY"),
		QUERYCOMMUNITYPERMIT("QUERYCOMMUNITYPERMIT"),
		QUERYBABY("QUERYBABY"),
		QUERYKEEPER("QUERYKEEPER"),
		QUERYKEEPERPERMISSION("QUERYKEEPERPERMISSION"),
		DELKEEPER("DELKEEPER"),
		ADDDEPARTMENT("ADDDEPARTMENT"),
		EDITDEPARTMENT("EDITDEPARTMENT"),
		DELDEPARTMENT("DELDEPARTMENT"),
		ADDBABYEVENT("ADDBABYEVENT"),
		EDITBABYEVENT("EDITBABYEVENT"),
		DELBABYEVENT("DELBABYEVENT"),
		VOLUMEADDBABYEVENTV3("VOLUMEADDBABYEVENTV3"),
		EDITBABYROLLCALLEVENT("EDITBABYROLLCALLEVENT"),
		QUERYBABYEVENT("QUERYBABYEVENT"),
		QUERYBABYEVENTWITHKEY("QUERYBABYEVENTWITHKEY"),
		QUERYBABYEVENTCOMMUNITYROUTINE("QUERYBABYEVENTCOMMUNITYROUTINE"),
		QUERYABSENCE("QUERYABSENCE"),
		QUERYASKFORLEAVE("QUERYASKFORLEAVE"),
		QUERYAUIDINGBABYLIST("QUERYAUIDINGBABYLIST"),
		QUERYOPTION("QUERYOPTION"),
		QUERYINTERLOCUTIONV2("QUERYINTERLOCUTIONV2"),
		READINTERLOCUTION("READINTERLOCUTION"),
		AUTHORIZEDAPPLICATIONS("AUTHORIZEDAPPLICATIONS");

		public final String command;

		RequestCommand(String command)
		{
			this.command = command;
		}

		public String getCommand()
		{
			return command;
		}
	}

	/**
	 * The child event types with their numbers. _xxEnd closes the list: it stands for a type this
	 * app does not know (an event made by a newer app), and no event is sent with its number.
	 */
	public enum BabyEvent
	{
		ARRIVAL(1),
		LEAVE(2),
		ABSENCE(3),
		ASK_FOR_LEAVE(4),
		ROLLCALL(5),
		TEMPERATURE(6),
		ACTIVITY(7),
		EMOTION(8),
		COURSE(9),
		LEARNINGZONE(10),
		DRINKMILK(11),
		BREAST(12),
		DRINKWATER(13),
		BREAKFAST(14),
		LUNCH(15),
		SUPPER(16),
		SNACK(17),
		SUBFOOD(18),
		EXTRAMEAL(19),
		APPETITE(20),
		DIAPER(21),
		DEFECATE(22),
		DEFECATEV2(23),
		POTTYTRAINING(24),
		SLEEP(25),
		BATH(26),
		CLEANNOSE(27),
		CUTNAIL(28),
		BRUSHTEETH(29),
		WASHHAND(30),
		WASHFACE(31),
		CLEANHIP(32),
		CHANGEDRESSES(33),
		DRUG(34),
		MEDICINE_AUTHORIZATION(35),
		MEDICINE_AUTHORIZATION_V2(36),
		GENERAL_AUTHORIZATION(37),
		PICKUP_KIDS_AUTHORIZATION(38),
		PICKUP_KIDS_REMIND(39),
		HEALTH(40),
		ACCIDENT(41),
		NEWFOUND(42),
		INDIVIDUAL_DEVELOPMENT(43),
		REMARK(44),
		NEEDS(45),
		REPORT(46),
		BROADCAST(47),
		QUESTIONNAIRE(48),
		CHARGE(49),
		REMINDER(50),
		EVENTS_SCHEDULED(51),
		PARENTS_DIARY_SIGN(52),
		PHOTO(53),
		VIDEO(54),
		USERDEFINE(55),
		VEHICLE(56),
		OTHER(57),
		_xxEnd(58);

		private final int mEvent;

		BabyEvent(int event)
		{
			mEvent = event;
		}

		public int getEvent()
		{
			return mEvent;
		}

		/**
		 * The type with that number, or null for a number this app does not know.
		 */
		public static BabyEvent valueOf(int event)
		{
			for(BabyEvent type : values())
			{
				if(type.mEvent == event)
					return type;
			}
			return null;
		}
	}
}
