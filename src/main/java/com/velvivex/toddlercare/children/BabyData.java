/*
 * Keeps the app-wide roster of babies for one community, grouped by class, plus a list of recently
 * visited babies grouped by day. A refresh runs as a chain of network calls. queryCommunity posts
 * a request, and its reply builds a new CommunityData in mCommunityQuery. queryDepartment then
 * fetches each department's babies one request at a time, and once the index passes the last
 * department, swapData makes the new snapshot current, rewrites the database tables and prunes the
 * visit lists. Callers reach everything through the getInstance singleton, whose methods forward
 * to mCommunityData and return null or zero, or do nothing, while it is null. Both the class view
 * and the visit view flatten their groups into one row-position space built from GroupIndex pairs
 * (group, child), and both read a filtered copy while a search filter is set.
 */
package com.velvivex.toddlercare.children;

import static com.velvivex.itofoolibrary.network.Network.encodeJSONArray;
import static com.velvivex.itofoolibrary.network.Network.encodeJSONObject;
import static com.velvivex.itofoolibrary.network.Network.parseIntValue;
import static com.velvivex.itofoolibrary.network.Network.parseJSONArray;
import static com.velvivex.itofoolibrary.network.Network.parseJSONArrayValue;
import static com.velvivex.itofoolibrary.network.Network.parseJSONObject;
import static com.velvivex.itofoolibrary.network.Network.parseStringValue;

import android.text.TextUtils;
import android.util.SparseArray;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.SplashlogoHelper;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.storage.CoreDataBabyHistory2;
import com.velvivex.toddlercare.storage.CoreDataClass;
import com.velvivex.toddlercare.storage.CoreDataClassBabies;
import com.velvivex.toddlercare.storage.CoreDataCommunity;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyData extends BabyList
{
	/**
	 * The snapshot readers see; it is replaced in swapData and loadDb and set to null on logout or
	 * when the community reply's rc is -5.
	 */
	private CommunityData mCommunityData;
	/**
	 * The snapshot being built during a refresh; it is null when no refresh has started or after a
	 * failure, and after swapData it points at the same object as mCommunityData.
	 */
	private CommunityData mCommunityQuery;
	
	/**
	 * One visit record: a baby id and the time it was added. FavBabiesData files it under today,
	 * yesterday or earlier by this time.
	 */
	public static final class BabyVisitHistory
	{
		public int _babyId;
		public GregorianCalendar _visitDate;
		
		public BabyVisitHistory(int babyId, GregorianCalendar visitDate)
		{
			_babyId = babyId;
			_visitDate = visitDate;
		}
	}
	
	/**
	 * One community snapshot. It keeps the department list with an id map, the class lists in two
	 * orders, every baby by id, and a filtered copy for search.
	 */
	public static class CommunityData
	{
		public Community _Community;
		public final ArrayList<Department> _departments;
		private final SparseArray<Department> _mapClassId;
		
		public CommunityData()
		{
			_Community = null;
			_departments = new ArrayList<Department>();
			_mapClassId = new SparseArray<Department>();
		}
		
		/**
		 * Only babies already placed in _allBabies are found, which happens through
		 * setClassBabies, generateAllBabies or loadDb.
		 */
		public BabyInformation getBabyById(int babyId)
		{
			return _allBabies.get(babyId);
		}
		
		/**
		 * Linear scan over a plain list, used for an old department list that has no id map;
		 * returns the first match or null.
		 */
		private static Department findDepartment(ArrayList<Department> list, int classId)
		{
			for(Department clz : list)
			{
				if(clz._classId == classId)
					return clz;
			}
			return null;
		}
		
		/**
		 * Puts class id 0 after every other class and orders the rest ascending, so ids 0, 3, 1
		 * sort as 1, 3, 0.
		 */
		public static final Comparator<Department> _comparatorClass = new Comparator<Department>()
		{
			@Override
			public int compare(final Department lhs, final Department rhs)
			{
				if(lhs._classId == 0 && rhs._classId == 0) return 0;
				if(lhs._classId == 0) return 1;
				if(rhs._classId == 0) return -1;
				return lhs._classId - rhs._classId;
			}
		};
		/**
		 * Orders by raw class id, so class 0 comes first. Because TreeMap treats a compare result
		 * of 0 as the same key, two Department objects with the same _classId share one map entry.
		 */
		private final Comparator<Department> _comparatorClassById = new Comparator<Department>()
		{
			@Override
			public int compare(Department lhs, Department rhs)
			{
				return lhs._classId - rhs._classId;
			}
		};
		/**
		 * The primary-strength Collator ignores case and accents. Ties fall back to a
		 * case-insensitive compare and then to the id, so two different babies never compare as
		 * equal.
		 */
		private final Comparator<BabyInformation> _comparatorBabies = new Comparator<BabyInformation>()
		{
			@Override
			public int compare(final BabyInformation lhs, final BabyInformation rhs)
			{
				Collator collator = Collator.getInstance();
				collator.setStrength(Collator.PRIMARY);
				int ret = collator.compare(lhs._name, rhs._name);
				if(0 != ret) return ret;
				ret = lhs._name.compareToIgnoreCase(rhs._name);
				if(0 != ret) return ret;
				return lhs._babyid - rhs._babyid;
			}
		};
		/**
		 * Plain id order, used as the last tie-break by both age comparators.
		 */
		final Comparator<BabyInformation> _comparatorBabiesWithIdAsc = new Comparator<BabyInformation>() {
			@Override
			public int compare(BabyInformation bb1, BabyInformation bb2) {
				return bb1._babyid - bb2._babyid;
			}
		};
		
		/**
		 * Compares bb2's birth with bb1's, so later births come first and the list runs youngest
		 * to oldest; equal birth dates fall back to id order.
		 */
		final Comparator<BabyInformation> _comparatorBabiesWithAgeAsc = new Comparator<BabyInformation>() {
			@Override
			public int compare(BabyInformation bb1, BabyInformation bb2) {
				int ret = bb2._born.compareTo(bb1._born);
				if(0 != ret) return ret;
				return _comparatorBabiesWithIdAsc.compare(bb1, bb2);
			}
		};

		/**
		 * Earlier births first, so the list runs oldest to youngest; equal birth dates fall back
		 * to id order.
		 */
		final Comparator<BabyInformation> _comparatorBabiesWithAgeDesc = new Comparator<BabyInformation>() {
			@Override
			public int compare(BabyInformation bb1, BabyInformation bb2) {
				int ret = bb1._born.compareTo(bb2._born);
				if (0 != ret) return ret;
				return _comparatorBabiesWithIdAsc.compare(bb1, bb2);
			}
		};

		/**
		 * Class lists as received, keyed by raw id. The list objects themselves are also stored in
		 * _classBabies by resortClasses, so sorting one sorts both.
		 */
		private final TreeMap<Department, ArrayList<BabyInformation>> _originalClassBabies = new TreeMap<Department, ArrayList<BabyInformation>>(_comparatorClassById);
		/**
		 * What the class list screens read: the same list objects, keyed so that class 0 sorts
		 * last.
		 */
		private final TreeMap<Department, ArrayList<BabyInformation>> _classBabies = new TreeMap<Department, ArrayList<BabyInformation>>(_comparatorClass);
		/**
		 * Every known baby keyed by id, whatever its class; a baby listed in two classes is stored
		 * once.
		 */
		public final SparseArray<BabyInformation> _allBabies = new SparseArray<BabyInformation>();
		/**
		 * Index into _departments of the department whose babies were last requested; -1 before
		 * the first request.
		 */
		public int _QueryDepartmentIndex = -1;
		/**
		 * When non-null, the group and count methods read _classFilterBabies instead of
		 * _classBabies.
		 */
		public CharSequence _searchFilter = null;
		/**
		 * Holds only the classes with at least one matching baby, each with a new list of those
		 * babies.
		 */
		public final TreeMap<Department, ArrayList<BabyInformation>> _classFilterBabies = new TreeMap<Department, ArrayList<BabyInformation>>(_comparatorClassById);
		
		/**
		 * Replaces the community and department list from the reply and rebuilds the id map; the
		 * baby maps are left as they were.
		 */
		public void parse(JSONObject info, JSONArray classInfos)
		{
			_Community = new Community();
			_Community.parse(info);
			_departments.clear();
			_departments.addAll(parseClasses(classInfos));
			generateClassIdMap();
		}
		
		// 記住當前展開的班級
		public void restoreFromOldData(ArrayList<Department> oldDepartments)
		{
			// Each department copies _toggleFlag from the old department with the same id;
			// departments not found in the old list keep their parsed flag.
			for(Department department : _departments)
			{
				Department oldDepartment = findDepartment(oldDepartments, department._classId);
				if(null != oldDepartment)
				{
					department._toggleFlag = oldDepartment._toggleFlag;
				}
			}
			
			generateClassIdMap();
		}
		
		/**
		 * Must run again whenever _departments changes, because classWithId reads only this map;
		 * if two departments share an id, the later one wins.
		 */
		public void generateClassIdMap()
		{
			_mapClassId.clear();
			
			for(Department department : _departments)
			{
				_mapClassId.put(department._classId, department);
			}
		}
		
		/**
		 * Rebuilds the id map from every class list; a baby found in several classes ends up as
		 * the object from the last list visited.
		 */
		public void generateAllBabies()
		{
			_allBabies.clear();
			Collection<ArrayList<BabyInformation>> babeisSet = _originalClassBabies.values();
			for(ArrayList<BabyInformation> babies : babeisSet)
			{
				for(BabyInformation oneBaby : babies)
				{
					_allBabies.put(oneBaby._babyid, oneBaby);
				}
			}
		}
		
		/**
		 * Replies for a class id missing from the id map are ignored.
		 */
		public void onQueryDepartment(int classId, JSONArray babyInfos)
		{
			Department clz = classWithId(classId);
			if(null != clz)
			{
				ArrayList<BabyInformation> babies = parseBabies(babyInfos);
				setClassBabies(clz, babies);
			}
		}

		/**
		 * Rebuilds _classBabies from _originalClassBabies and applies the saved sort mode. Mode 0
		 * leaves the current order, mode 1 sorts oldest first, and any other non-zero value sorts
		 * youngest first. The lists are shared between both maps, so the sort reorders them in
		 * place.
		 */
		public void resortClasses() {
			_classBabies.clear();
			_classBabies.putAll(_originalClassBabies);

			int sortMode = getSortMode();
			if(0 != sortMode)
			{
				Comparator<BabyInformation> comparator = _comparatorBabiesWithAgeAsc;
				if(1 == sortMode)
					comparator = _comparatorBabiesWithAgeDesc;

				for(ArrayList<BabyInformation> babies : _classBabies.values())
				{
					Collections.sort(babies, comparator);
				}
			}
		}

		/**
		 * A missing or empty setting counts as 0; text that is not a number makes Integer.parseInt
		 * throw NumberFormatException.
		 */
		private static int getSortMode()
		{
			String value = Setting.sInstance.getSettingByKey("BABY_LIST_SORT_MODE");
			return (null == value || value.isEmpty() ? 0 : Integer.parseInt(value));
		}
		
		/**
		 * Stores the list for the class and adds its babies to _allBabies; babies no longer in the
		 * class are not removed from that map. It then sorts the list by name and applies the sort
		 * mode across every class.
		 */
		public void setClassBabies(Department clz, ArrayList<BabyInformation> babies)
		{
			_originalClassBabies.put(clz, babies);
			for(BabyInformation oneBaby : babies)
			{
				_allBabies.put(oneBaby._babyid, oneBaby);
			}
			Collections.sort(babies, _comparatorBabies);

			resortClasses();
		}
		
		public Department classWithId(int classId)
		{
			return _mapClassId.get(classId);
		}
		
		/**
		 * One header row per class plus one extra row per expanded class; for example, three
		 * classes with two expanded give 5.
		 */
		public int getGroupCount()
		{
			int count = 0;
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			for(Entry<Department, ArrayList<BabyInformation>> entry : classBabies.entrySet())
			{
				count++;
				if(entry.getKey().isExpand())
					count++;
			}
			return count;
		}
		
		/**
		 * Maps a row in the getGroupCount layout to a GroupIndex. With class A expanded and B
		 * collapsed, 0 gives (0,-1), 1 gives (0,0) and 2 gives (1,-1). A row past the end gives
		 * null.
		 */
		public GroupIndex getGroupIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			int groupIndex = 0;
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			for(Entry<Department, ArrayList<BabyInformation>> entry : classBabies.entrySet())
			{
				if(0 == position)
				{
					result = new GroupIndex(groupIndex, -1);
					break;
				}
				
				if(entry.getKey().isExpand())
				{
					int childIndex = 1;
					if(childIndex == position)
					{
						result = new GroupIndex(groupIndex, 0);
						break;
					}
					position--;
				}
				position--;
		
				groupIndex++;
			}
			
			return result;
		}
		
		/**
		 * Copies the keys into an array on every call so the header can be used as an index; an
		 * out-of-range header gives null.
		 */
		public Department getClassByGroupIndex(GroupIndex index)
		{
			Department result = null;
			
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			if(!classBabies.isEmpty())
			{
				Department[] allClasses = new Department[classBabies.size()];
				classBabies.keySet().toArray(allClasses);
				
				if(index.header >= 0 && index.header < allClasses.length)
				{
					result = allClasses[index.header];
				}
			}
			
			return result;
		}
		
		/**
		 * Values come in the same key order as getClassByGroupIndex, so the same header picks the
		 * matching class and list.
		 */
		public ArrayList<BabyInformation> getBabyListByGroupIndex(GroupIndex index)
		{
			ArrayList<BabyInformation> result = null;
			
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			if(!classBabies.isEmpty())
			{
				// Java does not allow creating an array of a generic type, so a raw ArrayList
				// array is used here.
				ArrayList<BabyInformation> allBabies[] = new ArrayList[classBabies.size()];
				classBabies.values().toArray(allBabies);
				
				if(index.header >= 0 && index.header < allBabies.length)
				{
					result = allBabies[index.header];
				}
			}
			
			return result;
		}
		
		/**
		 * One header row per class plus one row per baby in each expanded class; for example, A
		 * expanded with 3 babies and B collapsed give 1+3+1 = 5.
		 */
		public int getClassBabiesCount()
		{
			int count = 0;
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			for(Entry<Department, ArrayList<BabyInformation>> entry : classBabies.entrySet())
			{
				count++;
				if(entry.getKey().isExpand())
				{
					ArrayList<BabyInformation> babies = entry.getValue();
					if(null != babies)
						count += babies.size();
				}
			}
			return count;
		}
		
		/**
		 * Maps a row in the getClassBabiesCount layout to a (class, baby) pair. With A expanded
		 * and holding 3 babies, and B collapsed: 0 gives (0,-1), 2 gives (0,1) and 4 gives (1,-1).
		 * Row 5 is past the end and gives null.
		 */
		public GroupIndex getClassIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			TreeMap<Department, ArrayList<BabyInformation>> classBabies = (_searchFilter != null ? _classFilterBabies : _classBabies);
			if(!classBabies.isEmpty())
			{
				int groupIndex = 0;
				for(Entry<Department, ArrayList<BabyInformation>> entry : classBabies.entrySet())
				{
					if(0 == position)
					{
						result = new GroupIndex(groupIndex, -1);
						break;
					}
					position--;
					
					if(entry.getKey().isExpand() && entry.getValue() != null)
					{
						if(position < entry.getValue().size())
						{
							result = new GroupIndex(groupIndex, position);
							break;
						}
						else
						{
							position -= entry.getValue().size();
						}
					}
					
					if(position < 0)
					{
						break;
					}
					
					groupIndex++;
				}
			}
			
			return result;
		}
		
		/**
		 * Reads _classBabies even while a filter is set. It returns null for an unknown class id
		 * or a class with no list entry.
		 */
		public ArrayList<BabyInformation> getBabyListByClassId(int classId)
		{
			ArrayList<BabyInformation> result = null;
			
			Department clz = classWithId(classId);
			if(null != clz)
			{
				result = _classBabies.get(clz);
			}
			
			return result;
		}
		
		/**
		 * A null filter just clears the filtered view. Otherwise the view is rebuilt from
		 * _classBabies with the same BabyInformation objects. It is not kept up to date on its
		 * own, so changes to the class lists need another setFilter call, as modifyClassBabies
		 * does.
		 */
		public void setFilter(CharSequence filter)
		{
			_searchFilter = filter;
			_classFilterBabies.clear();
			
			if(filter != null)
			{
				String strFilter = filter.toString();
				for(Entry<Department, ArrayList<BabyInformation>> entry : _classBabies.entrySet())
				{
					ArrayList<BabyInformation> babies = new ArrayList<BabyInformation>();
					for(BabyInformation baby : entry.getValue())
					{
						if(containsIgnoreCase(baby._name, strFilter))
						{
							babies.add(baby);
						}
					}
					
					if(!babies.isEmpty())
					{
						_classFilterBabies.put(entry.getKey(), babies);
					}
				}
			}
		}
		
		/**
		 * Returns a new list in ascending id order, because a SparseArray keeps its keys sorted.
		 */
		public ArrayList<BabyInformation> getAllBabies()
		{
			ArrayList<BabyInformation> allBabies = new ArrayList<BabyInformation>();
			
			for(int i=0;i<_allBabies.size();++i)
			{
				BabyInformation oneBaby = _allBabies.valueAt(i);
				allBabies.add(oneBaby);
			}
			
			return allBabies;
		}
		
		/**
		 * Returns null rather than an empty array when there are no babies, so callers must check
		 * for null.
		 */
		public int[] getAllBabyIds()
		{
			if(_allBabies.size() == 0) return null;
			
			int[] allBabyIds = new int[_allBabies.size()];
			for(int i=0;i<_allBabies.size();++i)
			{
				allBabyIds[i] = _allBabies.keyAt(i);
			}
			
			return allBabyIds;
		}
		
		/**
		 * Follows _classBabies key order, so class 0 comes last.
		 */
		public Department[] getAllDepartments()
		{
			Department[] allClasses = new Department[_classBabies.size()];
			_classBabies.keySet().toArray(allClasses);
			return allClasses;
		}
		
		/**
		 * Ids follow the current display order; the result is null when the class is unknown or
		 * has no babies.
		 */
		public int[] getBabiesByClassId(int classId)
		{
			int[] bebyIds = null;
			ArrayList<BabyInformation> babies = getBabyListByClassId(classId);
			if(babies != null && !babies.isEmpty())
			{
				bebyIds = new int[babies.size()];
				for(int i=0;i<babies.size();++i)
				{
					BabyInformation oneBaby = babies.get(i);
					bebyIds[i] = oneBaby._babyid;
				}
			}
			return bebyIds;
		}
		
		/**
		 * Registers the class in the list and id map and stores one new empty list in both class
		 * maps; the filtered view changes only on the next setFilter.
		 */
		public void addClass(Department clz)
		{
			_departments.add(clz);
			_mapClassId.put(clz._classId, clz);
			
			ArrayList<BabyInformation> babies = new ArrayList<BabyInformation>();
			_originalClassBabies.put(clz, babies);
			_classBabies.put(clz, babies);
		}
		
		/**
		 * Copies the editable fields onto the existing object, so references held elsewhere see
		 * the change. Map keys compare by id only, so ordering is not disturbed. An unknown id is
		 * ignored.
		 */
		public void editClass(Department clz)
		{
			Department oldClz = _mapClassId.get(clz._classId);
			if(oldClz != null)
			{
				oldClz._name = clz._name;
				oldClz._logo = clz._logo;
				oldClz._slogan = clz._slogan;
			}
		}
		
		/**
		 * Replaces the teacher array reference on the stored department; an unknown id is ignored.
		 */
		public void modifyClassTeachers(Department clz)
		{
			Department oldClz = _mapClassId.get(clz._classId);
			if(oldClz != null)
			{
				oldClz._teachers = clz._teachers;
			}
		}
		
		/**
		 * Removes the babies in oldBabyIds from every class except clz and adds the babies in
		 * babyIds to class 0, creating that class if needed. Class 0 is dropped again if it ends
		 * up empty, then clz takes the given list and the filter is reapplied. Nothing happens
		 * when clz's id is not in the id map.
		 */
		public void modifyClassBabies(Department clz, ArrayList<BabyInformation> babies, ArrayList<Integer> oldBabyIds, ArrayList<Integer> babyIds)
		{
			Department oldClz = _mapClassId.get(clz._classId);
			if(oldClz != null)
			{
				if(!oldBabyIds.isEmpty())
				{
					// clz is skipped because its whole list is replaced by setClassBabies at the
					// end.
					for(Entry<Department, ArrayList<BabyInformation>> entry : _originalClassBabies.entrySet())
					{
						if(entry.getKey().equals(oldClz))
							continue;
						
						for(Integer oldBabyId : oldBabyIds)
						{
							// Ids are resolved through _allBabies, and unknown ids are skipped;
							// removal relies on BabyInformation.equals.
							BabyInformation oneBaby = _allBabies.get(oldBabyId);
							if(oneBaby != null)
							{
								entry.getValue().remove(oneBaby);
							}
						}
					}
				}
				
				if(!babyIds.isEmpty())
				{
					// Class 0 is always stored under key 0 in the id map, whatever id the new
					// Department holds.
					Department unClass = _mapClassId.get(0);
					if(unClass == null)
					{
						unClass = new Department();
						_departments.add(unClass);
						_mapClassId.put(0, unClass);
					}

					ArrayList<BabyInformation> unClassBabies = _originalClassBabies.get(unClass);
					if(unClassBabies == null)
					{
						unClassBabies = new ArrayList<BabyInformation>();
						_originalClassBabies.put(unClass, unClassBabies);
					}
					
					for(Integer babyId : babyIds)
					{
						BabyInformation oneBaby = _allBabies.get(babyId);
						if(oneBaby != null)
						{
							unClassBabies.add(oneBaby);
						}
					}
					// Sorted by name here; the sort-mode order is applied later by resortClasses
					// inside setClassBabies.
					Collections.sort(unClassBabies, _comparatorBabies);
				}
				
				// Runs whether or not babyIds was empty, so an empty class 0 is always removed
				// from the list, the map and _originalClassBabies.
				Department unClass = _mapClassId.get(0);
				if(unClass != null)
				{
					ArrayList<BabyInformation> unClassBabies = _originalClassBabies.get(unClass);
					if(unClassBabies != null && unClassBabies.isEmpty())
					{
						_originalClassBabies.remove(unClass);
						_departments.remove(unClass);
						_mapClassId.remove(0);
					}
				}
				
				// setClassBabies calls resortClasses, which rebuilds _classBabies from
				// _originalClassBabies, so the class 0 changes above appear there without editing
				// it directly.
				setClassBabies(oldClz, babies);
				setFilter(_searchFilter);
			}
		}
		
		/**
		 * Removes the class from all five structures; its babies stay in _allBabies. The map
		 * removals match any Department with the same id, because the comparators compare ids
		 * only.
		 */
		public void removeClass(Department clz)
		{
			_departments.remove(clz);
			_mapClassId.remove(clz._classId);
			_originalClassBabies.remove(clz);
			_classBabies.remove(clz);
			_classFilterBabies.remove(clz);
		}
	}
	
	/**
	 * Base for the batch jobs passed to ORMLite's callBatchTasks; holds the DAO and the babies the
	 * job works on.
	 */
	private abstract static class BatchCallable implements Callable<Void>
	{
		final CoreDataBabyInformation.InformationDao mCoreDao;
		final List<BabyInformation> mArray;
		
		public BatchCallable(CoreDataBabyInformation.InformationDao coreDao, List<BabyInformation> array)
		{
			mCoreDao = coreDao;
			mArray = array;
		}
	}
	
	private static class BatchDelete extends BatchCallable
	{
		public BatchDelete(CoreDataBabyInformation.InformationDao coreDao, List<BabyInformation> array)
		{
			super(coreDao, array);
		}
		
		@Override
		public Void call() throws Exception
		{
			// Deletes each baby by id separately; an SQLException for one baby is logged and the
			// loop goes on with the rest.
			for(BabyInformation oneBaby : mArray)
			{
				try
				{
					mCoreDao.deleteById(oneBaby._babyid);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	private static class BatchCreateOrUpdate extends BatchCallable
	{
		public BatchCreateOrUpdate(CoreDataBabyInformation.InformationDao coreDao, List<BabyInformation> array)
		{
			super(coreDao, array);
		}
		
		@Override
		public Void call() throws Exception
		{
			// createOrUpdate inserts a row or updates the one with the same id; failures are
			// logged per baby.
			for(BabyInformation oneBaby : mArray)
			{
				try
				{
					CoreDataBabyInformation coreDataBabyInformation = createCoreDataBabyInformationByInformation(oneBaby);
					mCoreDao.createOrUpdate(coreDataBabyInformation);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	/**
	 * One day group in the visit view. _favList is the same list object FavBabiesData holds for
	 * that day, and the baby list is resolved from the roster the first time it is asked for.
	 */
	public static class FavListItem
	{
		public FavListType _favType;
		public ArrayList<BabyVisitHistory> _favList;
		/**
		 * 0 means expanded, as read by isExpand.
		 */
		public int _toggleFlag;
		private ArrayList<BabyInformation> _babyList;
		
		public FavListItem(FavListType type, ArrayList<BabyVisitHistory> list)
		{
			_favType = type;
			_favList = list;
			// The starting flag is read from the settings, so a collapsed group stays collapsed
			// when items are rebuilt.
			_toggleFlag = getToggleFlag(type);
		}
		
		/**
		 * Built once from the roster, skipping visits whose baby is no longer known; later changes
		 * to _favList do not refresh the cache, but generateFavListAll creates new items anyway.
		 */
		public ArrayList<BabyInformation> getBabyList()
		{
			if(_babyList == null)
			{
				_babyList = new ArrayList<BabyInformation>();
				for(BabyVisitHistory vh : _favList)
				{
					BabyInformation oneBaby = sInstance.getBabyById(vh._babyId);
					if(oneBaby != null)
					{
						_babyList.add(oneBaby);
					}
				}
			}
			return _babyList;
		}
		
		/**
		 * setFilter passes in the babies it has already matched, so getBabyList does not rebuild
		 * them.
		 */
		public void setBabyList(ArrayList<BabyInformation> babyList)
		{
			_babyList = babyList;
		}
		
		public boolean isBabyInList(int babyId)
		{
			if(_favList != null)
			{
				for(BabyVisitHistory vh : _favList)
				{
					if(vh._babyId == babyId)
					{
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Flips between 0 and 1 and saves the value. Every day type uses the same key, so the
		 * saved state applies to every item created afterwards.
		 */
		public void toggle()
		{
			_toggleFlag = (_toggleFlag == 0 ? 1 : 0);
			
			String key = getTypeKey(_favType);
			if(key != null)
			{
				// Stores the flag as a decimal string, which getToggleFlag parses back.
				String value = String.format("%1$d", _toggleFlag);
				Setting.sInstance.setSettingWithKeyValue(key, value);
			}
		}
		
		public static int getToggleFlag(FavListType favType)
		{
			int result = 0;
			String key = getTypeKey(favType);
			if(key != null)
			{
				String value = Setting.sInstance.getSettingByKey(key);
				// A missing or empty value means 0 (expanded); a non-numeric value makes parseInt
				// throw.
				result = (value == null || value.isEmpty() ? 0 : Integer.parseInt(value));
			}
			return result;
		}
		
		private static String getTypeKey(FavListType favType)
		{
			// All three current types map to one shared settings key.
			switch(favType)
			{
			case Today:
			case Yesterday:
			case Earlier:
				return "BABY_LIST_FAVORITE_EARLIER_TOGGLE_FLAG";
			}
			return null;
		}
		
		public boolean isExpand()
		{
			return _toggleFlag == 0;
		}
	}
	
	/**
	 * Day groups for the visit view, in display order.
	 */
	public enum FavListType
	{
		Today(0),
		Yesterday(1),
		Earlier(2);
		
		private final int mType;
		
		FavListType(int type)
		{
			mType = type;
		}
		
		public int getIntType()
		{
			return mType;
		}
		
		/**
		 * Overloads the built-in valueOf(String); numbers other than 0, 1 and 2 give null.
		 */
		public static FavListType valueOf(int type)
		{
			switch(type)
			{
			case 0: return Today;
			case 1: return Yesterday;
			case 2: return Earlier;
			}
			return null;
		}
	}
	
	/**
	 * Visits split into today, yesterday and earlier lists, each sorted newest first. _favListAll
	 * holds one item per non-empty list, in that order, and _favFilterList is its filtered copy.
	 */
	public static class FavBabiesData
	{
		public final ArrayList<BabyVisitHistory> _favListToday = new ArrayList<BabyVisitHistory>();
		public final ArrayList<BabyVisitHistory> _favListYesterday = new ArrayList<BabyVisitHistory>();
		public final ArrayList<BabyVisitHistory> _favListEarlier = new ArrayList<BabyVisitHistory>();
		public final ArrayList<FavListItem> _favListAll = new ArrayList<FavListItem>();
		
		public CharSequence _searchFilter;
		public final ArrayList<FavListItem> _favFilterList = new ArrayList<FavListItem>();
		
		/**
		 * Buckets a visit against midnight today and midnight yesterday; for example, 08:00 today
		 * goes to today and 23:00 yesterday goes to yesterday.
		 */
		public void loadDb(GregorianCalendar today, GregorianCalendar yesterday, BabyVisitHistory dd)
		{
			if(dd._visitDate.equals(today) || dd._visitDate.after(today))
			{
				addToArray(dd, _favListToday);
			}
			else if(dd._visitDate.equals(yesterday) || dd._visitDate.after(yesterday))
			{
				addToArray(dd, _favListYesterday);
			}
			else
			{
				addToArray(dd, _favListEarlier);
			}
		}
		
		/**
		 * Builds the items once, after all stored rows have been bucketed, instead of once per
		 * row.
		 */
		public void loadDbEnd()
		{
			generateFavListAll();
		}
		
		// 重建收藏列表中的Item
		public void rebuildItems()
		{
			// Removes visits whose baby is no longer in the roster. Because _favList is the shared
			// day list, this also changes that list. The removed visits are deleted from the
			// database before the items are rebuilt.
			for(FavListItem itemList : _favListAll)
			{
				if(itemList._favList.isEmpty())
					continue;
				
				// Invalid visits are collected first and removed after the scan, because removing
				// from an ArrayList inside a for-each over it throws
				// ConcurrentModificationException.
				ArrayList<BabyVisitHistory> invalidFavList = new ArrayList<BabyVisitHistory>();
				for(BabyVisitHistory dd : itemList._favList)
				{
					BabyInformation baby = sInstance.getBabyById(dd._babyId);
					if(baby == null)
					{
						invalidFavList.add(dd);
					}
				}
				
				if(invalidFavList.isEmpty())
					continue;
				
				for(BabyVisitHistory dd : invalidFavList)
				{
					itemList._favList.remove(dd);
				}
				// Each stored row is deleted by baby id and visit time.
				getInstance().delFavsFromDb(invalidFavList);
			}
			
			generateFavListAll();
		}
		
		/**
		 * Writes the visit to the database, files it in the day list that matches its time,
		 * rebuilds the items and notifies listeners. addToArray removes an older entry for the
		 * same baby only from the target list, so a baby can appear in two day lists at once.
		 */
		public void addBabyVisitHistory(BabyVisitHistory dd)
		{
			getInstance().addFavToDb(dd);
			
			GregorianCalendar today = BabyData.getToday();
			GregorianCalendar yesterday = BabyData.getYesterday(today);
			if(dd._visitDate.equals(today) || dd._visitDate.after(today))
			{
				addToArray(dd, _favListToday);
				generateFavListAll();
				notifyDelegate();
			}
			else if(dd._visitDate.equals(yesterday) || dd._visitDate.after(yesterday))
			{
				addToArray(dd, _favListYesterday);
				generateFavListAll();
				notifyDelegate();
			}
			else
			{
				addToArray(dd, _favListEarlier);
				generateFavListAll();
				notifyDelegate();
			}
		}
		
		@SuppressWarnings("unused")
		private void removeFromAll(BabyVisitHistory dd)
		{
			// Removes the first entry for the baby from each of the three day lists.
			removeFromArray(dd._babyId, _favListToday);
			removeFromArray(dd._babyId, _favListYesterday);
			removeFromArray(dd._babyId, _favListEarlier);
		}
		
		/**
		 * Creates new items, which rereads toggle flags and drops cached baby lists, then
		 * reapplies any active filter so the filtered view matches.
		 */
		private void generateFavListAll()
		{
			_favListAll.clear();
			if(!_favListToday.isEmpty())
			{
				_favListAll.add(new FavListItem(FavListType.Today, _favListToday));
			}
			if(!_favListYesterday.isEmpty())
			{
				_favListAll.add(new FavListItem(FavListType.Yesterday, _favListYesterday));
			}
			if(!_favListEarlier.isEmpty())
			{
				_favListAll.add(new FavListItem(FavListType.Earlier, _favListEarlier));
			}
			
			if(_searchFilter != null)
			{
				setFilter(_searchFilter);
			}
		}

		/**
		 * Removes at most one existing entry for the same baby from this list, then adds the visit
		 * and sorts newest first.
		 */
		private static void addToArray(BabyVisitHistory d, ArrayList<BabyVisitHistory> list)
		{
			removeFromArray(d._babyId, list);
			
			list.add(d);
			sortHistory(list);
		}
		
		private static void removeFromArray(int babyId, ArrayList<BabyVisitHistory> list)
		{
			// The break right after remove ends the loop before the for-each could throw
			// ConcurrentModificationException, so only the first match is removed.
			for(BabyVisitHistory dd : list)
			{
				if(dd._babyId == babyId)
				{
					list.remove(dd);
					break;
				}
			}
		}
		
		/**
		 * One header row per item plus one extra row per expanded item, like getGroupCount.
		 */
		public int getFavCount()
		{
			int cnt = 0;
			ArrayList<FavListItem> arrayList = (_searchFilter != null ? _favFilterList : _favListAll);
			for(FavListItem item : arrayList)
			{
				cnt++;
				if(item.isExpand())
					cnt++;
			}
			return cnt;
		}
		
		/**
		 * With Today expanded and Yesterday collapsed, 0 gives (0,-1), 1 gives (0,0) and 2 gives
		 * (1,-1); 3 is past the end and gives null.
		 */
		public GroupIndex getFavIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			ArrayList<FavListItem> arrayList = (_searchFilter != null ? _favFilterList : _favListAll);
			if(!arrayList.isEmpty())
			{
				for(int i=0;i<arrayList.size();++i)
				{
					if(0 == position)
					{
						result = new GroupIndex(i, -1);
						break;
					}
					
					position--;
					
					FavListItem item = arrayList.get(i);
					if(item.isExpand())
					{
						if(0 == position)
						{
							result = new GroupIndex(i, 0);
							break;
						}
						
						position--;
					}
					
					if(position < 0)
					{
						break;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Reads the filtered list while a filter is set; an out-of-range header gives null.
		 */
		public FavListItem getFavListItemByGroupIndex(GroupIndex index)
		{
			FavListItem result = null;
			
			ArrayList<FavListItem> arrayList = (_searchFilter != null ? _favFilterList : _favListAll);
			if(index.header >= 0 && index.header < arrayList.size())
			{
				result = arrayList.get(index.header);
			}
			
			return result;
		}
		
		/**
		 * One header row per item plus one row per resolved baby in each expanded item; this may
		 * build and cache each item's baby list.
		 */
		public int getFavBabiesCount()
		{
			int cnt = 0;
			ArrayList<FavListItem> arrayList = (_searchFilter != null ? _favFilterList : _favListAll);
			for(FavListItem item : arrayList)
			{
				cnt++;
				if(item.isExpand())
				{
					ArrayList<BabyInformation> babyList = item.getBabyList();
					if(babyList != null)
					{
						cnt += babyList.size();
					}
				}
			}
			return cnt;
		}
		
		/**
		 * Looks only at the first item and ignores the filter. It returns 2 when that item is an
		 * expanded Today group (header and one content row), 1 when collapsed, and 0 when there is
		 * no Today group.
		 */
		public int getFavTodayCount()
		{
			if(_favListAll.isEmpty()) return 0;
			FavListItem item = _favListAll.get(0);
			if(item._favType != FavListType.Today) return 0;
			if(item.isExpand())
				return 2;
			else
				return 1;
		}
		
		/**
		 * Row 0 is the Today header; row 1 is its single content row when expanded; any other row
		 * gives null.
		 */
		public GroupIndex getFavTodayIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			if(_favListAll.isEmpty()) return null;
			FavListItem item = _favListAll.get(0);
			if(item._favType != FavListType.Today) return null;
			
			if(0 == position)
			{
				result = new GroupIndex(0, -1);
			}
			else
			{
				if(item.isExpand())
				{
					int dex = position - 1;
					if(0 == dex)
					{
						result = new GroupIndex(0, 0);
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Row p > 0 maps to baby p-1 of the expanded Today group; for example, with 3 babies, row
		 * 2 gives (0,1) and row 4 gives null.
		 */
		public GroupIndex getFavTodayListIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			if(_favListAll.isEmpty()) return null;
			FavListItem item = _favListAll.get(0);
			if(item._favType != FavListType.Today) return null;
			
			if(0 == position)
			{
				result = new GroupIndex(0, -1);
			}
			else
			{
				int dex = position - 1;
				if(item.isExpand())
				{
					ArrayList<BabyInformation> list = item.getBabyList();
					if(list != null)
					{
						if(dex < list.size())
						{
							result = new GroupIndex(0, dex);
						}
						else
						{
							dex -= list.size();
						}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Only header 0 is valid, because this view holds at most the Today group.
		 */
		public FavListItem getFavTodayListItemByGroupIndex(GroupIndex index)
		{
			FavListItem result = null;
			
			if(_favListAll.isEmpty()) return null;
			FavListItem item = _favListAll.get(0);
			if(item._favType != FavListType.Today) return null;

			if(index.header == 0)
			{
				result = item;
			}
			
			return result;
		}
		
		/**
		 * Counts a header plus the raw visits in _favListToday, whether expanded or not and
		 * whether each baby still exists; for example, 3 visits give 4 and none give 0.
		 */
		public int getFavTodayBabiesCount()
		{
			int cnt = 0;
			if(!_favListToday.isEmpty())
			{
				cnt = 1 + _favListToday.size();
			}
			return cnt;
		}
		
		/**
		 * Ids in newest-first order; null when there were no visits today.
		 */
		public int[] getTodayBabies()
		{
			int[] todayBabies = null;
			if(!_favListToday.isEmpty())
			{
				todayBabies = new int[_favListToday.size()];
				for(int i=0;i<_favListToday.size();++i)
				{
					todayBabies[i] = _favListToday.get(i)._babyId;
				}
			}
			return todayBabies;
		}
		
		/**
		 * The visit view's version of getClassIndexByPosition. With Today expanded and holding 2
		 * babies, and Yesterday collapsed: 2 gives (0,1) and 3 gives (1,-1).
		 */
		public GroupIndex getFavListIndexByPosition(int position)
		{
			GroupIndex result = null;
			
			ArrayList<FavListItem> arrayList = (_searchFilter != null ? _favFilterList : _favListAll);
			if(!arrayList.isEmpty())
			{
				for(int i=0;i<arrayList.size();++i)
				{
					if(0 == position)
					{
						result = new GroupIndex(i, -1);
						break;
					}
					
					position--;
					
					FavListItem item = arrayList.get(i);
					if(item.isExpand())
					{
						ArrayList<BabyInformation> babyList = item.getBabyList();
						if(babyList != null)
						{
							if(position < babyList.size())
							{
								result = new GroupIndex(i, position);
								break;
							}
							else
							{
								position -= babyList.size();
							}
						}
					}
					
					if(position < 0)
					{
						break;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Visit-list listeners; addDelegate keeps each listener only once.
		 */
		private final ArrayList<ToddlerCareFavDelegate> mDelegates = new ArrayList<ToddlerCareFavDelegate>();
		
		public void addDelegate(ToddlerCareFavDelegate delegate)
		{
			if(!mDelegates.contains(delegate))
			{
				mDelegates.add(delegate);
			}
		}
		
		public void delDelegate(ToddlerCareFavDelegate delegate)
		{
			if(mDelegates.contains(delegate))
			{
				mDelegates.remove(delegate);
			}
		}

		private void notifyDelegate()
		{
			@SuppressWarnings("unchecked")
			ArrayList<ToddlerCareFavDelegate> delegates = (ArrayList<ToddlerCareFavDelegate>) mDelegates.clone();
			for(ToddlerCareFavDelegate delegate : delegates)
			{
				delegate.onFavChanged();
			}
		}
		
		public interface ToddlerCareFavDelegate
		{
			void onFavChanged();
		}
		
		/**
		 * Builds a new item for each day group with its matching visits and their babies set in
		 * advance; visits whose baby is missing are dropped, and groups with no match are left
		 * out.
		 */
		public void setFilter(CharSequence filter)
		{
			_searchFilter = filter;
			_favFilterList.clear();
			
			if(filter != null)
			{
				String strFilter = filter.toString();
				for(FavListItem item : _favListAll)
				{
					ArrayList<BabyVisitHistory> favList = new ArrayList<BabyVisitHistory>();
					ArrayList<BabyInformation> babyList = new ArrayList<BabyInformation>();
					for(BabyVisitHistory dd : item._favList)
					{
						BabyInformation baby = sInstance.getBabyById(dd._babyId);
						if(baby != null && containsIgnoreCase(baby._name, strFilter))
						{
							favList.add(dd);
							babyList.add(baby);
						}
					}
					
					if(!favList.isEmpty())
					{
						FavListItem filterItem = new FavListItem(item._favType, favList);
						filterItem.setBabyList(babyList);
						_favFilterList.add(filterItem);
					}
				}
			}
		}
		
		/**
		 * Also drops every registered listener, so screens must register again.
		 */
		public void clear()
		{
			mDelegates.clear();
			_favListToday.clear();
			_favListYesterday.clear();
			_favListEarlier.clear();
			_favListAll.clear();
		}
	}
	
	/**
	 * Lives as long as the singleton and is cleared on logout or when the community reply's rc is
	 * -5.
	 */
	private final FavBabiesData mFavBabiesData = new FavBabiesData();
	
	/**
	 * Handles the reply to a single-baby query. It updates the existing object in place only when
	 * the reply holds exactly one baby with the requested id, and it notifies profile listeners
	 * only when rc is 0.
	 */
	public static class QueryBabyResult implements OnOpResult
	{
		private final int mBabyId;
		
		public QueryBabyResult(int babyId)
		{
			mBabyId = babyId;
		}
		
		@Override
		public void onOpResult(long request_id, String operation,
				JSONObject returnObj, int rc)
		{
			if(0 == rc)
			{
				JSONArray babyAttrs = parseJSONArrayValue(returnObj, "babies");
				ArrayList<BabyInformation> babies = parseBabies(babyAttrs);
				if(null != babies)
				{
					if(babies.size() == 1)
					{
						BabyInformation oneBaby = babies.get(0);
						if(oneBaby._babyid == mBabyId)
						{
							// sInstance is the static field inherited from BabyList; getBabyById
							// is overridden in this class.
							BabyInformation baby = sInstance.getBabyById(mBabyId);
							if(baby != null)
							{
								baby.update(oneBaby);
							}
						}
					}
				}
				
				BabyData.getInstance().notifyProfile(mBabyId, rc);
			}
		}
	}
	
	public interface BabyProfileDelegate
	{
		void onQueryBaby(int babyId, int rc);
	}
	
	/**
	 * Each successful reply stores one department's babies and requests the next department; a
	 * failure notifies listeners with rc and abandons the refresh by clearing mCommunityQuery.
	 */
	private class QueryDepartmentOpResult implements OnOpResult
	{
		@Override
		public void onOpResult(long request_id, String operation,
				JSONObject returnObj, int rc)
		{
			// Replies that arrive after logout or after a failed step find mCommunityQuery null
			// and are ignored.
			if(mCommunityQuery == null) return;
			
			if(0 == rc)
			{
				int departmentid = parseIntValue(returnObj, "departmentid", 0);
				JSONArray babyInfos = parseJSONArrayValue(returnObj, "babies");
				JSONArray applications = parseJSONArrayValue(returnObj, "applications");
				
				// For unit managers, QueryCommunityOpResult appended a class 0 as the last
				// department. An empty reply for it removes that entry and rebuilds the map, so
				// onQueryDepartment ignores the reply. _QueryDepartmentIndex then steps past the
				// shorter list and the refresh finishes.
				if(departmentid == 0 && babyInfos.length() == 0 && EventOperation.isUnitManager())
				{
					mCommunityQuery._departments.remove(mCommunityQuery._departments.size() - 1);
					mCommunityQuery.generateClassIdMap();
				}
				
				mCommunityQuery.onQueryDepartment(departmentid, babyInfos);
				mCommunityQuery._Community.setValidApplications(applications);
				queryDepartment();
			}
			else
			{
				notifyDelegate(rc);
				mCommunityQuery = null;
			}
		}
	}
	
	/**
	 * Uses only the first community in the reply. It builds a new snapshot, appends the unassigned
	 * class for unit managers, saves or clears the splash logo, and then starts the department
	 * chain.
	 */
	private class QueryCommunityOpResult implements OnOpResult
	{
		@Override
		public void onOpResult(long request_id, String operation,
				JSONObject returnObj, int rc)
		{
			if(0 == rc)
			{
				JSONArray communities = parseJSONArrayValue(returnObj, "communities");
				try
				{
					// An empty communities array makes getJSONObject throw JSONException, which is
					// caught below and reported as ERROR_BAD_REPLY.
					JSONObject community = communities.getJSONObject(0);
					if(community != null)
					{
						JSONObject info = community.getJSONObject("info");
						mCommunityQuery = new CommunityData();
						JSONArray structure = community.getJSONArray("structure");
						mCommunityQuery.parse(info, structure);
						
						if(isAddUnClass())
						{	// 機構管理員要求在所有班級後面多加一個"字串未分配班級"
							Department unClass = new Department();
							mCommunityQuery._departments.add(unClass);
							mCommunityQuery.generateClassIdMap();
						}
						
						// A non-empty logo is saved in shared preferences as a one-element JSON
						// array string and downloaded; otherwise the saved key is removed.
						String comunitySplashLogo = parseStringValue(info, "splashlogo", null);
						if (!TextUtils.isEmpty(comunitySplashLogo))
						{
							JSONArray logoArray = new JSONArray();
							logoArray.put(comunitySplashLogo);
							SPUtility.putString("splashlogo", logoArray.toString());
							SplashlogoHelper.getInstance().downSplashlogo(comunitySplashLogo);
						}
						else
						{
							SPUtility.remove("splashlogo");
						}
						
						queryDepartment();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					mCommunityQuery = null;
					notifyDelegate(Network.ERROR_BAD_REPLY);
				}
			}
			else
			{
				// Listeners hear the error code first. Only when rc is -5 are the in-memory
				// roster, the visit lists, the stored tables and the events also wiped, followed
				// by a second notification with 0 and a visit-list notification.
				notifyDelegate(rc);
				
				if(rc == -5)
				{
					mCommunityData = null;
					mFavBabiesData.clear();
					clearDbData();
					clearFavDbData();
					BabyEvent.sInstance.clearDbData();
					notifyDelegate(0);
					mFavBabiesData.notifyDelegate();
				}
			}
		}
	}
	
	/**
	 * Set by checkLoadDb so the database is read only once until onLogout resets it.
	 */
	private boolean mDbLoaded = false;
	/**
	 * Unlike the other listener lists, this one does not skip duplicates.
	 */
	private ArrayList<BabyProfileDelegate> mProfileDelegates = new ArrayList<BabyProfileDelegate>();
	
	/**
	 * Created on first use; sInstance is declared with type BabyList, hence the cast.
	 */
	public static BabyData getInstance()
	{
		if (null == sInstance)
		{
			sInstance = new BabyData();
		}
		return (BabyData)sInstance;
	}
	
	@Override
	public int getCommunityId()
	{
		// Falls back to 0 when no snapshot or community has been loaded.
		if(null != mCommunityData && null != mCommunityData._Community)
		{ 
			return mCommunityData._Community._communityId;
		}
		return 0;
	}
	
	@Override
	public String getCommunityName()
	{
		if(null != mCommunityData && null != mCommunityData._Community)
		{ 
			return mCommunityData._Community._name;
		}
		return null;
	}
	
	@Override
	public ArrayList<Integer> getAllCommunityIds()
	{
		// Holds the current community id, or is empty when there is none.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if(null != mCommunityData && null != mCommunityData._Community)
		{ 
			ids.add(mCommunityData._Community._communityId);
		}
		return ids;
	}
	
	@Override
	public String getCommunityCountry()
	{
		if(null != mCommunityData && null != mCommunityData._Community)
		{ 
			return mCommunityData._Community._country;
		}
		return null;
	}
	
	@Override
	public JSONArray getValidApplications()
	{
		if(null != mCommunityData && null != mCommunityData._Community)
		{ 
			return mCommunityData._Community._applications;
		}
		return null;
	}
	
	@Override
	public int getChildrenCount()
	{
		// Counts distinct baby ids across all classes.
		if(null != mCommunityData && null != mCommunityData._allBabies)
		{ 
			return mCommunityData._allBabies.size();
		}
		return 0;
	}
	
	/**
	 * Set when queryCommunity starts and cleared by every notifyDelegate(int) call, including the
	 * ones made by the department edit methods.
	 */
	public boolean isUpdate = false;
	
	public void update()
	{
		queryCommunity();
	}
	
	/**
	 * Asks for all communities, or only the saved one when the selectedCommunityid preference is
	 * non-zero; the reply continues in QueryCommunityOpResult.
	 */
	private void queryCommunity()
	{
		isUpdate = true;
		JSONObject request = new JSONObject();
		try
		{
			request.put("query", "all");
			int selectedCommunityId = SPUtility.getInt("selectedCommunityid",0);
			if(selectedCommunityId != 0){
				JSONArray communityids = new JSONArray();
				communityids.put(selectedCommunityId);
				request.put("communityid", communityids);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYCOMMUNITY.getCommand(), "kidsrun/service", request, new QueryCommunityOpResult());
	}
	
	/**
	 * The unassigned class is added only for unit managers.
	 */
	private boolean isAddUnClass()
	{
		return EventOperation.isUnitManager();
	}
	
	/**
	 * Entries that are not JSON objects are skipped; null or empty input gives an empty list.
	 */
	private static ArrayList<Department> parseClasses(JSONArray classes)
	{
		ArrayList<Department> result = new ArrayList<Department>();
		if(classes != null && classes.length() != 0)
		{
			for(int i=0;i<classes.length();++i)
			{
				JSONObject group;
				try
				{
					group = classes.getJSONObject(i);
					if(null == group) continue;
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					continue;
				}
				Department tmpClass = new Department();
				tmpClass.parse(group);
				result.add(tmpClass);
			}
		}
		return result;
	}
	
	/**
	 * Fetches one department per call. The index goes from -1 to 0 on the first call and then up
	 * by one per reply. Once it passes the last department, the new snapshot is swapped in and the
	 * baby ids before and after are compared.
	 */
	private void queryDepartment()
	{
		if(mCommunityQuery == null) return;
		
		if(mCommunityQuery._QueryDepartmentIndex == -1)
		{
			mCommunityQuery._QueryDepartmentIndex = 0;
		}
		else
			mCommunityQuery._QueryDepartmentIndex++;
		
		if(mCommunityQuery._QueryDepartmentIndex >= mCommunityQuery._departments.size())
		{
			ArrayList<Integer> allOldBabies = new ArrayList<Integer>();
			ArrayList<Integer> removeBabies = new ArrayList<Integer>();
			ArrayList<Integer> allNewBabies = new ArrayList<Integer>();
			ArrayList<Integer> addBabies = new ArrayList<Integer>();
			
			// Old ids must be read before swapData, because getAllBabyIds reads mCommunityData,
			// which swapData replaces.
			int[] oldBabies = getAllBabyIds();
			if(oldBabies != null)
			{
				for(int i=0;i<oldBabies.length;++i)
				{
					allOldBabies.add(oldBabies[i]);
				}
			}
			
			swapData();
			
			int[] newBabies = getAllBabyIds();
			if(newBabies != null)
			{
				for(int i=0;i<newBabies.length;++i)
				{
					allNewBabies.add(newBabies[i]);
				}
			}
			
			// For example, old ids {1,2,3} and new ids {2,3,4} give addBabies [4] and removeBabies
			// [1].
			if(!allNewBabies.isEmpty())
			{
				for(Integer babyId : allNewBabies)
				{
					if(!allOldBabies.contains(babyId))
					{	// 新加入的寶寶
						addBabies.add(babyId);
					}
				}
			}
			
			if(!allOldBabies.isEmpty())
			{
				for(Integer babyId : allOldBabies)
				{
					if(!allNewBabies.contains(babyId))
					{	// 新移除的寶寶
						removeBabies.add(babyId);
					}
				}
			}
			
			if(!addBabies.isEmpty() || !removeBabies.isEmpty())
			{
				// Topic lists are cleared only when the roster changed and an earlier roster
				// existed, so a first load leaves them alone.
				if(!allOldBabies.isEmpty())
				{
					Interlocution.getInstance().clearTopicAllList();
				}
				
				// Events of removed babies are cleared from memory and from the database, and
				// their push messages are cleared one baby at a time.
				if(!removeBabies.isEmpty())
				{
					BabyEvent.clearEventsByBabyIds(removeBabies);
					BabyEvent.removeFromDbByBabyIds(removeBabies);
					
					for(Integer babyId : removeBabies)
					{
						BabyPushMessage.sIntance.clearBabyAllPushMessage(babyId);
					}
				}
			}
			
			// Reports completion with 0, which also clears isUpdate.
			notifyDelegate(0);
			return;
		}
		
		Department department = mCommunityQuery._departments.get(mCommunityQuery._QueryDepartmentIndex);
		JSONObject request = new JSONObject();
		try
		{
			request.put("departmentid", department._classId);
			// Requests for department 0 also carry the community id.
			if(department._classId==0){
				request.put("communityid", mCommunityQuery._Community._communityId);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABY.getCommand(), "kidsrun/service", request, 
				mCommunityQuery._Community._communityId, new QueryDepartmentOpResult());
	}
	
	/**
	 * Copies the old department list first so expand state can be restored. It then fills
	 * _allBabies, carries the search filter over, makes the new snapshot current, restores toggle
	 * flags, rewrites the tables and prunes the visit lists.
	 */
	private void swapData()
	{
		ArrayList<Department> departments = null;
		if(mCommunityData!=null && mCommunityData._departments != null){
			departments = new ArrayList<Department>();
			departments.addAll(mCommunityData._departments);
		}
		
		mCommunityQuery.generateAllBabies();
		
		if(mCommunityData != null && mCommunityData._searchFilter != null)
		{
			mCommunityQuery.setFilter(mCommunityData._searchFilter);
		}
		
		mCommunityData = mCommunityQuery;
		
		if(departments != null)
		{
			mCommunityData.restoreFromOldData(departments);
		}
		
		// Clearing before saving leaves the tables holding only the new snapshot.
		clearDbData();
		saveToDb();
		
		// rebuildItems looks babies up through the singleton, so it must run after mCommunityData
		// points at the new snapshot.
		mFavBabiesData.rebuildItems();
		
		mFavBabiesData.notifyDelegate();
	}
	
	/**
	 * Entries that are not objects, or whose babyid is missing or zero, are skipped; the result is
	 * never null.
	 */
	public static ArrayList<BabyInformation> parseBabies(JSONArray babies)
	{
		ArrayList<BabyInformation> result = new ArrayList<BabyInformation>();
		if(babies != null && babies.length() != 0)
		{
			for(int i=0;i<babies.length();++i)
			{
				JSONObject baby;
				try
				{
					baby = babies.getJSONObject(i);
					if(null == baby) continue;
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					continue;
				}
				int babyid = parseIntValue(baby, "babyid", 0);
				if(0 != babyid)
				{
					BabyInformation dd = new BabyInformation(babyid);
					dd.updateBabyInfo(baby);
					result.add(dd);
				}
			}
		}
		return result;
	}
	
	/**
	 * Tries every start position with a case-insensitive regionMatches. For example, "Annabel" and
	 * "BEL" give lengths 7 and 3, so positions 0 to 4 are tried and position 4 matches. An empty
	 * or null string never matches.
	 */
	public static boolean containsIgnoreCase(String theString, String theSubstring)
	{
		if(TextUtils.isEmpty(theString))
			return false;

		int theStringLength = theString.length();
		int theSubstringLength = theSubstring.length();

		if (theStringLength < theSubstringLength)
			return false;

		int len = theStringLength - theSubstringLength;
		for (int thePosition = 0; thePosition <= len; thePosition++) 
		{
			if (theString.regionMatches(true, thePosition, theSubstring, 0, theSubstringLength)) 
			{
				return true;
			}
		}

		return false;
	}
	
	public Community getCommunity()
	{
		return null != mCommunityData ? mCommunityData._Community : null;
	}
	
	public ArrayList<Department> getClasses()
	{
		// Returns a new list of classes in display order, class 0 last; the Department objects are
		// the stored ones.
		return null != mCommunityData ? new ArrayList<Department>(mCommunityData._classBabies.keySet()) : null;
	}
	
	public ArrayList<BabyInformation> getClassBabies(Department clz)
	{
		// Returns the stored list itself, so changes to it affect the snapshot.
		return null != mCommunityData ? mCommunityData._classBabies.get(clz) : null;
	}
	
	public Department getClassById(int classId)
	{
		Department clz = null;
		if(null != mCommunityData)
		{
			clz = mCommunityData.classWithId(classId);
		}
		return clz;
	}
	
	@Override
	public BabyInformation getBabyById(int babyId)
	{
		BabyInformation baby = null;
		if(null != mCommunityData)
		{
			baby = mCommunityData.getBabyById(babyId);
		}
		return baby;
	}
	
	public int getGroupCount()
	{
		// The group and position methods below forward to the current snapshot and give 0 or null
		// when none is loaded.
		return (null != mCommunityData ? mCommunityData.getGroupCount() : 0);
	}
	
	public GroupIndex getGroupIndexByPosition(int position)
	{
		GroupIndex result = null;
		if(null != mCommunityData)
		{
			result = mCommunityData.getGroupIndexByPosition(position);
		}
		return result;
	}
	
	public Department getClassByGroupIndex(GroupIndex groupIndex)
	{
		Department result = null;
		if(null != mCommunityData)
		{
			result = mCommunityData.getClassByGroupIndex(groupIndex);
		}
		return result;
	}
	
	public ArrayList<BabyInformation> getBabyListByGroupIndex(GroupIndex groupIndex)
	{
		ArrayList<BabyInformation> result = null;
		if(null != mCommunityData)
		{
			result = mCommunityData.getBabyListByGroupIndex(groupIndex);
		}
		return result;
	}
	
	public int getClassBabiesCount()
	{
		return (null != mCommunityData ? mCommunityData.getClassBabiesCount() : 0);
	}
	
	public GroupIndex getClassIndexByPosition(int position)
	{
		GroupIndex result = null;
		if(null != mCommunityData)
		{
			result = mCommunityData.getClassIndexByPosition(position);
		}
		return result;
	}
	
	public ArrayList<BabyInformation> getBabyListByClassId(int classId)
	{
		ArrayList<BabyInformation> result = null;
		
		if(null != mCommunityData)
		{
			result = mCommunityData.getBabyListByClassId(classId);
		}
		
		return result;
	}
	
	/**
	 * Does nothing while no snapshot is loaded, so a filter set before the first load is not
	 * remembered.
	 */
	public void setDataFilter(CharSequence filter)
	{
		if(null != mCommunityData)
		{
			mCommunityData.setFilter(filter);
		}
	}
	
	public ArrayList<BabyInformation> getAllBabies()
	{
		ArrayList<BabyInformation> result = null;

		if(null != mCommunityData)
		{
			result = mCommunityData.getAllBabies();
		}

		return result;
	}
	
	@Override
	public int[] getAllBabyIds()
	{
		int[] result = null;
		
		if(null != mCommunityData)
		{
			result = mCommunityData.getAllBabyIds();
		}

		return result;
	}
	
	public Department[] getAllDepartments()
	{
		Department[] allClasses = null;
		if(null != mCommunityData)
		{
			allClasses = mCommunityData.getAllDepartments();
		}
		return allClasses;
	}
	
	public int[] getBabiesByClassId(int classId)
	{
		int[] allBabyIds = null;
		if(null != mCommunityData)
		{
			allBabyIds = mCommunityData.getBabiesByClassId(classId);
		}
		return allBabyIds;
	}

	/**
	 * The department edit methods below change the snapshot in memory only and then notify
	 * listeners with 0; the tables are rewritten on the next refresh.
	 */
	public void addDepartment(Department clz)
	{
		if(null != mCommunityData)
		{
			mCommunityData.addClass(clz);
			notifyDelegate(0);
		}
	}
	
	public void editDepartment(Department clz)
	{
		if(null != mCommunityData)
		{
			mCommunityData.editClass(clz);
			notifyDelegate(0);
		}
	}
	
	public void modifyDepartmentTeachers(Department clz)
	{
		if(null != mCommunityData)
		{
			mCommunityData.modifyClassTeachers(clz);
			notifyDelegate(0);
		}
	}

	public void modifyDepartmentBabies(Department clz, ArrayList<BabyInformation> babies, ArrayList<Integer> oldBabyIds, ArrayList<Integer> babyIds)
	{
		if(null != mCommunityData)
		{
			mCommunityData.modifyClassBabies(clz, babies, oldBabyIds, babyIds);
			notifyDelegate(0);
		}
	}
	
	public void removeDepartment(Department clz)
	{
		if(null != mCommunityData)
		{
			mCommunityData.removeClass(clz);
			notifyDelegate(0);
		}
	}
	
	/**
	 * Sorts newest first; Collections.sort is stable, so equal times keep their order.
	 */
	public static void sortHistory(ArrayList<BabyVisitHistory> list)
	{
		Collections.sort(list, new Comparator<BabyVisitHistory>() {
			@Override
			public int compare(final BabyVisitHistory lhs, final BabyVisitHistory rhs)
			{
				if(lhs._visitDate.after(rhs._visitDate))
					return -1;
				else if(lhs._visitDate.before(rhs._visitDate))
					return 1;
				else
					return 0;
			}
		});
	}

	/**
	 * Midnight of the current local day, built from year, month and date only.
	 */
	public static GregorianCalendar getToday()
	{
		GregorianCalendar today = new GregorianCalendar();
		return new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
	}

	/**
	 * Exactly 24 hours (86,400,000 ms) before the given time.
	 */
	public static GregorianCalendar getYesterday(GregorianCalendar today)
	{
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.setTimeInMillis(today.getTimeInMillis() - 24*60*60*1000);
		return yesterday;
	}
	
	public int getFavCount()
	{
		return mFavBabiesData.getFavCount();
	}
	
	public int getFavBabiesCount()
	{
		return mFavBabiesData.getFavBabiesCount();
	}
	
	public int getFavTodayCount()
	{
		return mFavBabiesData.getFavTodayCount();
	}
	
	public int getFavTodayBabiesCount()
	{
		return mFavBabiesData.getFavTodayBabiesCount();
	}
	
	public int[] getFavTodayBabies()
	{
		return mFavBabiesData.getTodayBabies();
	}
	
	public GroupIndex getFavTodayIndexByPosition(int position)
	{
		return mFavBabiesData.getFavTodayIndexByPosition(position);
	}
	
	public GroupIndex getFavTodayListIndexByPosition(int position)
	{
		return mFavBabiesData.getFavTodayListIndexByPosition(position);
	}
	
	public FavListItem getFavTodayListItemByGroupIndex(GroupIndex index)
	{
		return mFavBabiesData.getFavTodayListItemByGroupIndex(index);
	}
	
	public GroupIndex getFavIndexByPosition(int position)
	{
		return mFavBabiesData.getFavIndexByPosition(position);
	}
	
	public GroupIndex getFavListIndexByPosition(int position)
	{
		return mFavBabiesData.getFavListIndexByPosition(position);
	}
	
	public FavListItem getFavListItemByGroupIndex(GroupIndex index)
	{
		return mFavBabiesData.getFavListItemByGroupIndex(index);
	}
	
	/**
	 * Records the visit with the current time, so it always lands in the today list.
	 */
	public void addToFav(BabyInformation baby)
	{
		mFavBabiesData.addBabyVisitHistory(new BabyVisitHistory(baby._babyid, new GregorianCalendar()));
	}
	
	public void addFavDelegate(FavBabiesData.ToddlerCareFavDelegate delegate)
	{
		mFavBabiesData.addDelegate(delegate);
	}
	
	public void delFavDelegate(FavBabiesData.ToddlerCareFavDelegate delegate)
	{
		mFavBabiesData.delDelegate(delegate);
	}
	
	public void setFavFilter(CharSequence filter)
	{
		mFavBabiesData.setFilter(filter);
	}
	
	/**
	 * Listeners for the class roster; the same listener is kept only once.
	 */
	public void addDelegate(ToddlerCareContextDelegate delegate)
	{
		if(!mDelegates.contains(delegate))
		{
			mDelegates.add(delegate);
		}
	}
	
	public void delDelegate(ToddlerCareContextDelegate delegate)
	{
		if(mDelegates.contains(delegate))
		{
			mDelegates.remove(delegate);
		}
	}
	
	public interface ToddlerCareContextDelegate
	{
		void onQueryCommunity(int rc);
	}
	
	private final ArrayList<ToddlerCareContextDelegate> mDelegates = new ArrayList<ToddlerCareContextDelegate>();
	
	private void notifyDelegate(int rc)
	{
		@SuppressWarnings("unchecked")
		ArrayList<ToddlerCareContextDelegate> delegates = (ArrayList<ToddlerCareContextDelegate>) mDelegates.clone();
		for(ToddlerCareContextDelegate delegate : delegates)
		{
			delegate.onQueryCommunity(rc);
		}
		
		isUpdate = false;
	}
	
	/**
	 * Clears memory only. The tables stay, and mDbLoaded is reset so the next checkLoadDb reads
	 * them again.
	 */
	public void onLogout()
	{
		mDelegates.clear();
		mCommunityData = null;
		mCommunityQuery = null;
		mFavBabiesData.clear();
		mDbLoaded = false;
		isUpdate = false;
	}
	
	/**
	 * The flag is set before loading, so even a failed load is not retried until onLogout.
	 */
	public void checkLoadDb()
	{
		if(mDbLoaded)
			return;
		
		mDbLoaded = true;
		loadDb();
		loadFavDb();
	}
	
	/**
	 * Rebuilds a snapshot from four tables. It takes the first community row, every class, and
	 * every baby into _allBabies, then uses the class-baby links to fill _originalClassBabies,
	 * skipping links whose class or baby is missing. Babies are not sorted by name here.
	 */
	private void loadDb()
	{
		mCommunityData = new CommunityData();
		
		CoreDataCommunity.CoreDataCommunityDaoImpl coreDataCommunityDaoImpl = CoreDataCommunity.newDaoImpl();
		List<CoreDataCommunity> communityArray = null;
		if(null != coreDataCommunityDaoImpl)
		{
			try
			{
				communityArray = coreDataCommunityDaoImpl.queryForAll();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		if(null != communityArray && !communityArray.isEmpty())
		{
			Iterator<CoreDataCommunity> iterator = communityArray.iterator();
			if(iterator.hasNext())
			{
				CoreDataCommunity coreDataCommunity = iterator.next();
				mCommunityData._Community = createCommunityByCoreDataCommunity(coreDataCommunity);
			}
		}
		
		CoreDataClass.CoreDataClassDaoImpl coreDataClassDaoImpl = CoreDataClass.newDaoImpl();
		List<CoreDataClass> classArray = null;
		if(null != coreDataClassDaoImpl)
		{
			try
			{
				classArray = coreDataClassDaoImpl.queryForAll();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		if(null != classArray && !classArray.isEmpty())
		{
			for(CoreDataClass coreDataClass : classArray)
			{
				Department oneClass = createDepartmentByCoreDataClass(coreDataClass);
				mCommunityData._departments.add(oneClass);
			}
		}
		
		// The map must exist before the link rows are resolved through classWithId.
		mCommunityData.generateClassIdMap();
		
		CoreDataBabyInformation.InformationDaoImpl coreDataBabyInformationDaoImpl = CoreDataBabyInformation.newDaoImpl();
		List<CoreDataBabyInformation> babyArray = null;
		if(null != coreDataBabyInformationDaoImpl)
		{
			try
			{
				babyArray = coreDataBabyInformationDaoImpl.queryForAll();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		if(null != babyArray && !babyArray.isEmpty())
		{
			for(CoreDataBabyInformation coreDataBabyInformation : babyArray)
			{
				BabyInformation baby = createInformationByCoreDataBabyInformation(coreDataBabyInformation);
				mCommunityData._allBabies.put(coreDataBabyInformation._babyid, baby);
			}
		}
		
		CoreDataClassBabies.DaoImpl coreDataClassBabiesDaoImpl = CoreDataClassBabies.newDaoImpl();
		List<CoreDataClassBabies> clzbbyArray = null;
		if(null != coreDataClassBabiesDaoImpl)
		{
			try
			{
				clzbbyArray = coreDataClassBabiesDaoImpl.queryForAll();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		if(null != clzbbyArray && !clzbbyArray.isEmpty())
		{
			for(CoreDataClassBabies coreDataClassBabies : clzbbyArray)
			{
				Department oneClass = mCommunityData.classWithId(coreDataClassBabies._classId);
				if(oneClass == null) continue;
				BabyInformation baby = mCommunityData.getBabyById(coreDataClassBabies._babyid);
				if(baby == null) continue;
				
				ArrayList<BabyInformation> babies = mCommunityData._originalClassBabies.get(oneClass);
				if(babies == null)
				{
					babies = new ArrayList<BabyInformation>();
					mCommunityData._originalClassBabies.put(oneClass, babies);
				}
				babies.add(baby);
			}
		}

		// Builds _classBabies from the loaded lists and applies the sort mode.
		resortClasses();
	}
	
	/**
	 * Empties the four roster tables; the visit table is cleared separately by clearFavDbData.
	 */
	private void clearDbData()
	{
		CoreDataCommunity.clearTable();
		CoreDataClass.clearTable();
		CoreDataBabyInformation.clearTable();
		CoreDataClassBabies.clearTable();
	}
	
	/**
	 * Writes the community, the classes, the babies and the class links, each class, baby and link
	 * set in its own batch; a failed step is logged and the later steps still run.
	 */
	private void saveToDb()
	{
		if(mCommunityData == null) return;
		
		CoreDataCommunity.CoreDataCommunityDaoImpl coreDataCommunityDaoImpl = CoreDataCommunity.newDaoImpl();
		try
		{
			final CoreDataCommunity coreDataCommunity = createCoreDataCommunityByCommunity(mCommunityData._Community);
			coreDataCommunityDaoImpl.create(coreDataCommunity);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		
		final ArrayList<Department> departments = mCommunityData._departments;
		final CoreDataClass.CoreDataClassDaoImpl coreDataClassDaoImpl = CoreDataClass.newDaoImpl();
		try
		{
			coreDataClassDaoImpl.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					for(Department oneClass : departments)
					{
						CoreDataClass coreDataClass = createCoreDataClassByDepartment(oneClass);
						coreDataClassDaoImpl.create(coreDataClass);
					}
					
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		final SparseArray<BabyInformation> babies = mCommunityData._allBabies;
		final CoreDataBabyInformation.InformationDaoImpl coreDataBabyInformationDaoImpl = CoreDataBabyInformation.newDaoImpl();
		try
		{
			coreDataBabyInformationDaoImpl.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					for(int i=0;i<babies.size();++i)
					{
						BabyInformation oneBaby = babies.valueAt(i);
						CoreDataBabyInformation coreDataBabyInformation = createCoreDataBabyInformationByInformation(oneBaby);
						coreDataBabyInformationDaoImpl.create(coreDataBabyInformation);
					}
					
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		// Links are saved from _classBabies, which holds the same lists as _originalClassBabies.
		final TreeMap<Department, ArrayList<BabyInformation>> clsBabies = mCommunityData._classBabies;
		final CoreDataClassBabies.DaoImpl coreDataClassBabiesDaoImpl = CoreDataClassBabies.newDaoImpl();
		try
		{
			coreDataClassBabiesDaoImpl.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					// One row object is reused, with its fields overwritten before each create
					// call.
					CoreDataClassBabies oneItem = new CoreDataClassBabies();
					for(Entry<Department, ArrayList<BabyInformation>> entry : clsBabies.entrySet())
					{
						oneItem._classId = entry.getKey()._classId;
						for(BabyInformation oneBaby : entry.getValue())
						{
							oneItem._babyid = oneBaby._babyid;
							coreDataClassBabiesDaoImpl.create(oneItem);
						}
					}
					
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies a stored row into a BabyInformation. _born is set without a null check, while the
	 * other dates stay null when missing, and JSON columns are parsed back from text.
	 */
	public static BabyInformation createInformationByCoreDataBabyInformation(CoreDataBabyInformation coreDataBabyInformation)
	{
		BabyInformation baby = new BabyInformation(coreDataBabyInformation._babyid);
		baby._name = coreDataBabyInformation._name;
		baby._born = new GregorianCalendar();
		baby._born.setTime(coreDataBabyInformation._born);
		if(null != coreDataBabyInformation._expectedborn)
		{
			baby._expectedborn = new GregorianCalendar();
			baby._expectedborn.setTime(coreDataBabyInformation._expectedborn);
		}
		baby._sex = coreDataBabyInformation._sex;
		baby._photo = coreDataBabyInformation._photo;
		baby._height = coreDataBabyInformation._height;
		baby._weight = coreDataBabyInformation._weight;
		baby._head = coreDataBabyInformation._head;
		if(null != coreDataBabyInformation._measuredTime)
		{
			baby._measuredTime = new GregorianCalendar();
			baby._measuredTime.setTime(coreDataBabyInformation._measuredTime);
		}
		else
		{
			baby._measuredTime = null;
		}
		if(null != coreDataBabyInformation._heightMeasuredTime)
		{
			baby._heightMeasuredDate = new GregorianCalendar();
			baby._heightMeasuredDate.setTime(coreDataBabyInformation._heightMeasuredTime);
		}
		else
		{
			baby._heightMeasuredDate = null;
		}
		if(null != coreDataBabyInformation._weightMeasuredTime)
		{
			baby._weightMeasuredDate = new GregorianCalendar();
			baby._weightMeasuredDate.setTime(coreDataBabyInformation._weightMeasuredTime);
		}
		else
		{
			baby._weightMeasuredDate = null;
		}
		if(null != coreDataBabyInformation._headMeasuredTime)
		{
			baby._headMeasuredDate = new GregorianCalendar();
			baby._headMeasuredDate.setTime(coreDataBabyInformation._headMeasuredTime);
		}
		else
		{
			baby._headMeasuredDate = null;
		}
		baby._primaryGuardian = coreDataBabyInformation._primaryGuardian;
		baby._primaryRelation = coreDataBabyInformation._primaryRelation;
		baby._relation = coreDataBabyInformation._relation;
		baby._communityId = coreDataBabyInformation._communityId;
		baby._communityName  = coreDataBabyInformation._communityName;
		baby._departmentId  = coreDataBabyInformation._departmentId;
		baby._departmentName  = coreDataBabyInformation._departmentName;
		baby._address  = coreDataBabyInformation._address;
		if(null != coreDataBabyInformation._link)
		{
			baby._link = parseJSONObject(coreDataBabyInformation._link);
		}
		if(null != coreDataBabyInformation._permission)
		{
			baby._permission = parseJSONObject(coreDataBabyInformation._permission);
		}
		if(null != coreDataBabyInformation._forbidden)
		{
			baby._forbidden = parseJSONObject(coreDataBabyInformation._forbidden);
		}
		if(null != coreDataBabyInformation._applications)
		{
			baby._applications = parseJSONArray(coreDataBabyInformation._applications);
		}
		
		return baby;
	}
	
	/**
	 * Copies a BabyInformation into a row. Optional dates and JSON fields stay null when the
	 * source is null, and JSON values are stored as encoded strings.
	 */
	public static CoreDataBabyInformation createCoreDataBabyInformationByInformation(BabyInformation baby)
	{
		CoreDataBabyInformation coreDataBabyInformation = new CoreDataBabyInformation();
		
		coreDataBabyInformation._babyid = baby._babyid;
		coreDataBabyInformation._name = baby._name;
		coreDataBabyInformation._born = baby._born.getTime();
		
		if(null != baby._expectedborn)
		{
			coreDataBabyInformation._expectedborn = baby._expectedborn.getTime();
		}
		coreDataBabyInformation._sex = baby._sex;
		coreDataBabyInformation._photo = baby._photo;
		coreDataBabyInformation._height = baby._height;
		coreDataBabyInformation._weight = baby._weight;
		coreDataBabyInformation._head = baby._head;
		
		if(null != baby._measuredTime)
		{
			coreDataBabyInformation._measuredTime = baby._measuredTime.getTime();
		}
		else
		{
			coreDataBabyInformation._measuredTime = null;
		}
		if(null != baby._heightMeasuredDate)
		{
			coreDataBabyInformation._heightMeasuredTime = baby._heightMeasuredDate.getTime();
		}
		else
		{
			coreDataBabyInformation._heightMeasuredTime = null;
		}
		if(null != baby._weightMeasuredDate)
		{
			coreDataBabyInformation._weightMeasuredTime = baby._weightMeasuredDate.getTime();
		}
		else
		{
			coreDataBabyInformation._weightMeasuredTime = null;
		}
		if(null != baby._headMeasuredDate)
		{
			coreDataBabyInformation._headMeasuredTime = baby._headMeasuredDate.getTime();
		}
		else
		{
			coreDataBabyInformation._headMeasuredTime = null;
		}
		coreDataBabyInformation._primaryGuardian = baby._primaryGuardian;
		coreDataBabyInformation._primaryRelation = baby._primaryRelation;
		coreDataBabyInformation._relation = baby._relation;
		coreDataBabyInformation._communityId = baby._communityId;
		coreDataBabyInformation._communityName = baby._communityName;
		coreDataBabyInformation._departmentId = baby._departmentId;
		coreDataBabyInformation._departmentName = baby._departmentName;
		coreDataBabyInformation._address = baby._address;
		if(null != baby._link)
		{
			coreDataBabyInformation._link = encodeJSONObject(baby._link);
		}
		if(null != baby._permission)
		{
			coreDataBabyInformation._permission = encodeJSONObject(baby._permission);
		}
		if(null != baby._forbidden)
		{
			coreDataBabyInformation._forbidden = encodeJSONObject(baby._forbidden);
		}
		if(null != baby._applications)
		{
			coreDataBabyInformation._applications = encodeJSONArray(baby._applications);
		}

		return coreDataBabyInformation;
	}

	/**
	 * Deletes the given babies' rows in one batch; an empty list does nothing.
	 */
	private void removeFromDb(final ArrayList<BabyInformation> babies)
	{
		if(babies.isEmpty()) return;
		
		final CoreDataBabyInformation.InformationDaoImpl coreDataBabyInformationDaoImpl = CoreDataBabyInformation.newDaoImpl();
		try
		{
			coreDataBabyInformationDaoImpl.callBatchTasks(new BatchDelete(coreDataBabyInformationDaoImpl, babies));
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts or updates the given babies' rows in one batch; an empty list does nothing.
	 */
	private void addToDb(final ArrayList<BabyInformation> babies)
	{
		if(babies.isEmpty()) return;
		
		final CoreDataBabyInformation.InformationDaoImpl coreDataBabyInformationDaoImpl = CoreDataBabyInformation.newDaoImpl();
		try
		{
			coreDataBabyInformationDaoImpl.callBatchTasks(new BatchCreateOrUpdate(coreDataBabyInformationDaoImpl, babies));
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateDb(BabyInformation baby)
	{
		// Saves one baby with createOrUpdate, so a missing row is inserted.
		final CoreDataBabyInformation.InformationDaoImpl coreDataBabyInformationDaoImpl = CoreDataBabyInformation.newDaoImpl();
		try
		{
			CoreDataBabyInformation coreDataBabyInformation = createCoreDataBabyInformationByInformation(baby);
			coreDataBabyInformationDaoImpl.createOrUpdate(coreDataBabyInformation);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void removeStorage()
	{
		// A DeleteBuilder with no where clause deletes every row in the baby table.
		DeleteBuilder<CoreDataBabyInformation, Integer> builder = CoreDataBabyInformation.newDaoImpl().deleteBuilder();
		try
		{
			builder.delete();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies a stored community row back; the phone and applications columns are parsed from JSON
	 * text.
	 */
	private static Community createCommunityByCoreDataCommunity(CoreDataCommunity coreDataCommunity)
	{
		Community community = new Community();
		
		community._communityId = coreDataCommunity._communityId;
		community._name = coreDataCommunity._name;
		community._address = coreDataCommunity._address;
		community._logo = coreDataCommunity._logo;
		community._comment = coreDataCommunity._comment;
		community._manager = coreDataCommunity._manager;
		community._country = coreDataCommunity._country;
		if(null != coreDataCommunity._tel)
		{
			community._tel = parseJSONObject(coreDataCommunity._tel);
		}
		if(null != coreDataCommunity._applications)
		{
			community._applications = parseJSONArray(coreDataCommunity._applications);
		}
		
		return community;
	}
	
	/**
	 * Copies a community into a row; the phone and applications are encoded as JSON text when
	 * present.
	 */
	private static CoreDataCommunity createCoreDataCommunityByCommunity(Community community)
	{
		CoreDataCommunity coreDataCommunity = new CoreDataCommunity();
		
		coreDataCommunity._communityId = community._communityId;
		coreDataCommunity._name = community._name;
		coreDataCommunity._address = community._address;
		coreDataCommunity._logo = community._logo;
		coreDataCommunity._comment = community._comment;
		coreDataCommunity._manager = community._manager;
		coreDataCommunity._country = community._country;
		if(null != community._tel)
		{
			coreDataCommunity._tel = encodeJSONObject(community._tel);
		}
		if(null != community._applications)
		{
			coreDataCommunity._applications = encodeJSONArray(community._applications);
		}
		
		return coreDataCommunity;
	}
	
	/**
	 * Copies a stored class row back, including the toggle flag, so expand state survives a
	 * restart.
	 */
	private static Department createDepartmentByCoreDataClass(CoreDataClass coreDataClass)
	{
		Department department = new Department();
		
		department._classId = coreDataClass._classId;
		department._name = coreDataClass._name;
		department._logo = coreDataClass._logo;
		department._slogan = coreDataClass._slogan;
		department._toggleFlag = coreDataClass._toggleFlag;
		if(null != coreDataClass._teachers)
		{
			department._teachers = parseJSONArray(coreDataClass._teachers);
		}
		
		return department;
	}
	
	/**
	 * Copies a class into a row; the teacher array is encoded as JSON text when present.
	 */
	public static CoreDataClass createCoreDataClassByDepartment(Department department)
	{
		CoreDataClass coreDataClass = new CoreDataClass();
		
		coreDataClass._classId = department._classId;
		coreDataClass._name = department._name;
		coreDataClass._logo = department._logo;
		coreDataClass._slogan = department._slogan;
		coreDataClass._toggleFlag = department._toggleFlag;
		if(null != department._teachers)
		{
			coreDataClass._teachers = encodeJSONArray(department._teachers);
		}
		
		return coreDataClass;
	}
	
	/**
	 * Files each stored visit against today's and yesterday's midnight by iterating the DAO
	 * directly; rows without a visit date are skipped.
	 */
	private void loadFavDb()
	{
		GregorianCalendar today = BabyData.getToday();
		GregorianCalendar yesterday = BabyData.getYesterday(today);

		CoreDataBabyHistory2.DaoImpl coreDataBabyHistoryDaoImpl = CoreDataBabyHistory2.newDaoImpl();
		try
		{
			coreDataBabyHistoryDaoImpl.queryForAll();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		for(CoreDataBabyHistory2 coreDataBabyHistory : coreDataBabyHistoryDaoImpl)
		{
			if(coreDataBabyHistory._visitDate == null) continue;

			BabyVisitHistory dd = createBabyVisitHistoryByCoreDataBabyHistory(coreDataBabyHistory);
			mFavBabiesData.loadDb(today, yesterday, dd);
		}

		mFavBabiesData.loadDbEnd();
	}
	
	private void clearFavDbData()
	{
		CoreDataBabyHistory2.clearTable();
	}
	
	/**
	 * Inserts one row per call, so repeat visits to the same baby add more rows.
	 */
	private void addFavToDb(BabyVisitHistory favItem)
	{
		CoreDataBabyHistory2.DaoImpl coreDataBabyHistoryDaoImpl = CoreDataBabyHistory2.newDaoImpl();
		try
		{
			CoreDataBabyHistory2 coreDataBabyHistory = createCoreDataBabyHistoryByBabyVisitHistory(favItem);
			coreDataBabyHistoryDaoImpl.create(coreDataBabyHistory);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every stored visit of one baby.
	 */
	private void deleteFavByBabyId(int babyId)
	{
		CoreDataBabyHistory2.DaoImpl coreDataBabyHistoryDaoImpl = CoreDataBabyHistory2.newDaoImpl();
		try
		{
			coreDataBabyHistoryDaoImpl.deleteByBabyId(babyId);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes each visit by baby id and visit time inside one batch.
	 */
	private void delFavsFromDb(final ArrayList<BabyVisitHistory> favList)
	{
		final CoreDataBabyHistory2.DaoImpl coreDataBabyHistoryDaoImpl = CoreDataBabyHistory2.newDaoImpl();
		try
		{
			coreDataBabyHistoryDaoImpl.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception
				{
					for(BabyVisitHistory item : favList)
					{
						coreDataBabyHistoryDaoImpl.deleteByItem(item._babyId, item._visitDate.getTime());
					}
					
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the stored Date back into a GregorianCalendar.
	 */
	private static BabyVisitHistory createBabyVisitHistoryByCoreDataBabyHistory(CoreDataBabyHistory2 coreDataBabyHistory)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(coreDataBabyHistory._visitDate);
		BabyVisitHistory babyVisitHistory = new BabyVisitHistory(coreDataBabyHistory._babyId, calendar);
		return babyVisitHistory;
	}
	
	private static CoreDataBabyHistory2 createCoreDataBabyHistoryByBabyVisitHistory(BabyVisitHistory babyVisitHistory)
	{
		CoreDataBabyHistory2 coreDataBabyHistory = new CoreDataBabyHistory2();
		coreDataBabyHistory._babyId = babyVisitHistory._babyId;
		coreDataBabyHistory._visitDate = babyVisitHistory._visitDate.getTime();
		return coreDataBabyHistory;
	}
	
	/**
	 * Sends a single-baby query under the current community id; QueryBabyResult handles the reply.
	 */
	public static void query(int babyId)
	{
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABY.getCommand(), "kidsrun/service", getQueryBabyRequest(babyId),
				BabyData.getInstance().getCommunityId(), new QueryBabyResult(babyId));
	}
	
	/**
	 * The request carries a one-element babyids array.
	 */
	public static JSONObject getQueryBabyRequest(int babyId)
	{
		JSONObject request = new JSONObject();
		try
		{
			JSONArray babyids = new JSONArray();
			babyids.put(babyId);
			request.put("babyids", babyids);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * Adds without a duplicate check, so a listener added twice is called twice.
	 */
	public void addBabyProfileDelegate(BabyProfileDelegate delegate)
	{
		mProfileDelegates.add(delegate);
	}
	
	public void removeBabyProfileDelegate(BabyProfileDelegate delegate)
	{
		mProfileDelegates.remove(delegate);
	}
	
	public void notifyProfile(int babyId, int rc)
	{
		@SuppressWarnings("unchecked")
		ArrayList<BabyProfileDelegate> delegates = (ArrayList<BabyProfileDelegate>) mProfileDelegates.clone();
		for(BabyProfileDelegate delegate : delegates)
		{
			delegate.onQueryBaby(babyId, rc);
		}
	}

	/**
	 * Call this after the sort-mode setting changes; it does nothing while no snapshot is loaded.
	 */
	public void resortClasses()
	{
		if (null != mCommunityData)
		{
			mCommunityData.resortClasses();
		}
	}
}
