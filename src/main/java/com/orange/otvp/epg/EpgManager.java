package com.orange.otvp.epg;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.orange.otvp.EPGContentProvider;
import com.orange.otvp.OTVPApplication;
import com.orange.otvp.AppPreferences;
import com.orange.otvp.WifiNetworkHandler;
import com.orange.otvp.TimeUtils;
import com.orange.otvp.ViewCallback;
import com.orange.otvp.TvDatabase;
import com.orange.otvp.Request;
import com.orange.otvp.RequestType;
import com.orange.otvp.ResultListener;
import com.orange.otvp.parser.EpgCallback;
import com.orange.otvp.parser.EpgParseException;
import com.orange.owtves.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EpgManager implements EpgCallback, ResultListener{

	static final String TAG = EpgManager.class.getSimpleName();
	
	/**
	 * These are shared by all instances: a day's window is [day start + startOffset, day start +
	 * endOffset].
	 */
	static long startOffset = 0L;
	/**
	 * 97,200,000 ms is 27 hours, so a day's window runs 3 hours past the day itself.
	 */
	static long endOffset = 97200000L;

	private HandlerThread helperThread;
	private boolean serviceBound = false;
	
	Handler handler;
	int sequence;
	ViewCallback service;
	Messenger pendingMessenger, clientMessenger;
	
	private final int minState;
	private final int maxState;

	Request currentRequest;
	/** Pour stopper le traitement en cours d'epg en cas d'interruption */
	AtomicBoolean stopped;
	
	/** Pour eviter le rafraichissement intempestif sur un retour en arriere rapide */
	int cacheValidityMs;

	/** Messages to consume */
	QueryMessage[] messageTypes;
	
	LoadState state;
	TvDatabase database;
	
	/** Liste de chaines */
	private List channelList = new LinkedList();
	/** Map de chaines Jeyla */
	private Map channelsById = new HashMap();
	/** Map de chaines ID */
	private Map channelsByNumericId = new HashMap();
	
	/** Liste des listeners epg */
	private List listeners = new LinkedList();
	/** Verrou pour la lecture et l'ecriture */
	public final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
	/** Programmes par chaine */
	public ArrayList programLists ;
	
	/** Context */
	Context context;
	
	public ServiceConnection serviceConnection;

		
	/** Date courante */
	EpgDay currentDate = new EpgDay(OTVPApplication.getInstance().getApplicationContext(), Calendar.getInstance());
	EpgDay fetchingDate=null;
	EpgDay nextDate=null;
	
	/** Date des donnees courantes */
	EpgDay queryDate;
	int pendingSequence;
	
	/** Pending Query list */
	List pendingQueries = new ArrayList();

	/** Dates dont les programmes sont charges */
	Set dirtyDates = new HashSet();

	public boolean requestPending;
	
	/** Messenger recevant la reponse de la requete lancee par start() */
	Messenger replyMessenger;
	
	public static EpgManager getInstance() {
		return EpgControllerHolder.controller;
	}

	/** Constructeur d'acces pour le singleton */
	EpgManager(byte marker) {
		this();
	}

	private EpgManager() {
		minState = 0;
		maxState = 0;
		requestPending = false;
		

		stopped = new AtomicBoolean(false);
		// 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. Non-current days updated more recently
		// than this are served from the database.
		cacheValidityMs = 30 * 60 * 1000;
		messageTypes = QueryMessage.values();

		
		state = LoadState.INIT;
		
		serviceConnection = new EpgServiceConnection(this);
		
	}
	

	
	/**
	 * Cree le thread du helper et bind avec le contentProvider
	 */
	private void startHelperAndBind() {
		helperThread = new HandlerThread("EPG helper thread", 1);
		helperThread.start();
		
		/* Trick to ensure that the thread has started running before sending it a message */
		while (! helperThread.isAlive());
		
		fetchingDate.setUndefined();
		nextDate.setUndefined();
		
		stopped.set(false);
		state = LoadState.INIT;
		
		// getLooper waits until the thread's looper exists, so the handler is bound to the helper
		// thread.
		final Looper serviceLooper = helperThread.getLooper();
		handler = new UpdateTimer(this, serviceLooper);
		
		// Binding is asynchronous: service is set and SERVICE_CONNECTED posted only when
		// EpgServiceConnection is called back.
		context.bindService(new Intent(context.getApplicationContext(), EPGContentProvider.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE
		);
		serviceBound = true;
	}
	
	/** Envoie le message au handler */
	private void sendMessageWhat(int what) {
		// Messages sent before init or after stop are silently dropped.
		if (handler != null) {
			final Message message = Message.obtain();
			message.what = what;
			handler.sendMessage(message);
		}
	}
	/** Envoie le message au handler */
	private void sendMessage(Message message){
		if (handler != null) {
			handler.sendMessage(message);
		}
	}
	
	/** Notifie la connection au service */
	public final void notifyServiceConnected() {
		sendMessageWhat(QueryMessage.SERVICE_CONNECTED.ordinal());
	}

	/** Query EPG for current day */
	public final void queryCurrent() {
		queryPrograms(this.currentDate);
	}
	
	/** Query EPG for current day for reply using given messenger.*/
	public final void queryProgramsForReply(Messenger replyTo) {
		final Message message = Message.obtain();
		message.what = QueryMessage.QUERY_PROGRAMS.ordinal();
		
		// A copy set to now is sent, so currentDate itself is not changed.
		final EpgDay newDate = new EpgDay(context, this.currentDate);
		newDate.setNow();

		message.obj = newDate;
		message.replyTo = replyTo;
		message.arg1 = 55;
		sendMessage(message);
	}
	
	/**
	 * Query EPG for given date
	 * @param queryDate the date to be queried
	 */
	public final void queryPrograms(EpgDay queryDate) {
		Message message = Message.obtain();
		message.what = QueryMessage.QUERY_PROGRAMS.ordinal();
		message.obj = queryDate;
		sendMessage(message);
	}

	/**
	 * Initialise cet objet
	 * @param context Le contexte
	 */
	public final void init(Context context) {
		this.context = context;
		this.currentDate = new EpgDay(context, Calendar.getInstance());
		this.queryDate = new EpgDay(context);
		this.fetchingDate = new EpgDay(context);
		this.nextDate = new EpgDay(context);
		
		database = new TvDatabase(context.getApplicationContext());
		database.openDatabase("epgdatabase.db");
		// Mise a jour de la liste des chaines

		Cursor cursor=null;
		// The preference picks either subscribed channels only or all visible ones.
		if (AppPreferences.getInstance().isUnsubscribedChannelsFiltered())
		{
			cursor = database.getSubscribedChannels();
		}
		else
		{
			cursor = database.getVisibleChannels();
		}
		
		String jeylaId =null, numericId=null, logoUrl=null;
		int noEpg=0;
		channelList.clear();
		channelsById.clear();
		channelsByNumericId.clear();
		int count = 0;
		for(cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext() ){
			jeylaId = cursor.getString(cursor.getColumnIndex("chaineId"));
			numericId = cursor.getString(cursor.getColumnIndex("chaineName"));
			logoUrl = cursor.getString(cursor.getColumnIndex("epgText"));
			noEpg = cursor.getInt(cursor.getColumnIndex("noEpg"));
			// A channel's index is its cursor position. A repeated chaineId replaces the earlier
			// map entry, but both rows stay in channelList.
			ChannelInfo chan = new ChannelInfo(jeylaId, numericId, logoUrl, noEpg, count++);
			channelList.add(chan);
			channelsById.put(jeylaId, chan);
			channelsByNumericId.put(chan.getNumericId(), chan);
		}
		cursor.close();
		
		// This must run after the channel list is built: programLists holds one list per channel,
		// at the channel's index.
		programLists = new ArrayList(getChannelCount());
		for (int i = 0; i < getChannelCount(); i++) {
			programLists.add(new ArrayList());
		}
		
		// Purge DB
		EpgDay min = new EpgDay(context, currentDate);
		min.addDays(0);
		EpgDay max = new EpgDay(context, currentDate);
		max.addDays(0);
		database.deleteEpgDates(min, max);
		
		min = new EpgDay(context, currentDate);
		min.addDays(0);
		max = new EpgDay(context, currentDate);
		max.addDays(0);
		database.deleteEpgStatusDates(min, max);
		
		// Helper init
		startHelperAndBind();
	}
	
	/** Definit le contexte utilise par start() */
	public final void setContext(Context context) {
		this.context = context;
	}
	
	/** Definit le messenger qui recoit la reponse de la requete lancee par start() */
	public final void setMessenger(Messenger messenger) {
		this.replyMessenger = messenger;
	}
	
	/**
	 * Initialise le controller avec le contexte donne par setContext, puis demande les programmes
	 * courants ; la fin de la requete est envoyee au messenger donne par setMessenger.
	 */
	public final void start() {
		init(context);
		queryProgramsForReply(replyMessenger);
	}
	
	/**
	 * On stoppe le controller
	 * @param abortPolicy stop the request immediately if necessary
	 */
	public final void stop(AbortPolicy abortPolicy) {
		
		/* Stop helper
		 */
		if (helperThread != null) {
			// Order matters: the request is cancelled and QUIT posted before waiting on join. The
			// loop keeps waiting if the join is interrupted. QUIT ends the helper without waiting
			// for the cancelled request, whose late result then reaches no one.
			if (currentRequest != null) {
				currentRequest.cancel();
				currentRequest.callback = null;
			}
			sendMessageWhat(QueryMessage.QUIT.ordinal());
			if (abortPolicy == AbortPolicy.ABORT_CURRENT_REQUEST) {
				WifiNetworkHandler.getInstance().abortRequest();
			}

			boolean retry = true;
			while (retry) {
				try {
					// Wait for the thread to die
					helperThread.join();
					retry = false;
				} catch (InterruptedException e) {
					helperThread.interrupt();
				}
			}
			helperThread = null;
			
			// Once null, later messages are dropped by sendMessage and sendMessageWhat.
			handler = null;
		}
		
		/* Unbind
		 */
		if (serviceBound == true) {
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
		
		if (database != null) {
			database.closeDatabase();
			database = null;
		}
		
		/* Cleans all programs and diffusions
		 */
		dataLock.writeLock().lock();
		// Every program gets discarded set before the lists are cleared.
		try {
			if (programLists != null) {
				for (Object o : programLists) {
					ArrayList list = (ArrayList)o;
					Iterator pi = list.iterator();
					while (pi.hasNext()) {
						((Program)pi.next()).discarded = true;
					}
					list.clear();
				}
			}
			dirtyDates.clear();
		} finally {
			dataLock.writeLock().unlock();
		}
	}
	
	/** @return Date courante */
	public final EpgDay getCurrentDate(){
		return this.currentDate;
	}
	
	/** Definit la date courante */
	public final void setCurrentDate(EpgDay newDate){
		this.currentDate.copyFrom(newDate);
	}

	/** @param i Index d'une chaine */
	public final String getChannelId(int i) {
		return ((ChannelInfo) channelList.get(i)).getId();
	}
	
	/**@param jeylaId  identifiant de la chaine*/
	public final ChannelInfo getChannel(String jeylaId) {
		return (ChannelInfo) channelsById.get(jeylaId);
	}

	/**@param key identifiant de la chaine*/
	private ChannelInfo getChannelByKey(Long key) {
		return (ChannelInfo) channelsByNumericId.get(key);
	}
	
	/**@param channelJeylaId  identifiant de la chaine*/
	public final int getChannelIndex(String channelJeylaId){
		ChannelInfo chan=(ChannelInfo)channelsById.get(channelJeylaId);
		// Returns -1 when the id is unknown.
		return chan!=null?chan.getPosition():-1;
	}
	
	/**@return Le nombre de chaines */
	public final int getChannelCount() {
		return channelList.size();
	}

	/**
	 * Donne la valeur temporelle de la ligne de touch par rapport au debut et a la fin d'image
	 * @param xy Start time, end time
	 * @param top offset du haut (timeline)
	 */
	public static void getTimeRange(int[] xy, long top, EpgDay date){
		// Without a defined date both ends are now; with one, the window offsets are applied.
		// Results are in pixels measured from top.
		long startTimeL =  System.currentTimeMillis();
		long endTimeL =  System.currentTimeMillis();
		if (date!= null && date.isDefined()) {
			startTimeL = date.getMillis() + startOffset;
			endTimeL = date.getMillis() + endOffset;
		}
		xy[0] = DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(startTimeL - top));
		xy[1] = DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(endTimeL - top));
	}
	
	/**
	 * Etend la plage horaire xy avec les limites de la date et les valeurs de progamLists
	 * @param xy Start time, end time
	 * @param top offset du haut (timeline)
	 */
	public final void mergeTimeRange(int[] xy, long top, EpgDay date){
		long startTimeL =  System.currentTimeMillis();
		long endTimeL =  System.currentTimeMillis();
		if (date!= null && date.isDefined()) {
			startTimeL = date.getMillis();
			endTimeL = date.getEndOfDayMillis();
		}
		// Loaded programs widen the range only when date is the date of the loaded data. Each
		// list's first and last entries are taken as its earliest and latest. The result is then
		// clamped to the day window.
		if (queryDate.equals(date))
		{
			dataLock.readLock().lock();
			try {
				for (Object o : programLists) {
					List list = (ArrayList)o;
					if (!list.isEmpty())
					{
						startTimeL = Math.min(startTimeL, ((Program)list.get(0)).viewStart);
						endTimeL = Math.max(endTimeL, ((Program)list.get(list.size()-1)).endTime);
					}
				}
			} finally {
				dataLock.readLock().unlock();
			}
			
			// On ajuste avec les limites
			startTimeL = Math.max(startTimeL, date.getMillis() + startOffset);
			endTimeL = Math.min(endTimeL, date.getMillis() + endOffset);
		}
		
		// xy only widens: the start can only decrease and the end only increase.
		xy[0] = Math.min(xy[0], DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(startTimeL - top)));
		xy[1] = Math.max(xy[1], DensityHolder.instance.dpToPx(TimeUtils.unitsToHours(endTimeL - top)));
	}
	
	@Override
	public final void onResult(int result, Bundle data) {
		// A failed parse (status 4) comes without a bundle; the query still finishes.
		if (data == null) {
			data = new Bundle();
		}
		finishQuery(result, data.getString("dateStr"), data.getString("lastModifiedSince"));
	}

	@Override
	public final void onError(int status) {
	}


	/** ajout d'un listener */
	public final void addListener(EpgListener listener) {
		synchronized (listeners) {
			this.listeners.add(listener);
		}
	}
	
	/** retrait d'un listener */
	public final void removeListener(EpgListener listener) {
		synchronized (listeners) {
			this.listeners.remove(listener);
		}
		
	}

	/** Sauvegarde les programmes du jour courant en base */
	void storeCurrentPrograms(EpgDay date, String lastModified) {
		database.insertEpgStatus(date.toString(), lastModified);
		database.saveEpgStatus(date.toString(), System.currentTimeMillis());
		dataLock.readLock().lock();
		try {
			// A single transaction: the delete and every insert commit together or not at all.
			// Rows are keyed by queryDate, the metadata above by date.
			database.beginTransaction();
			database.deleteEpgForDate(queryDate.toString());
			for (Object o : programLists) {
				for (Object p : (ArrayList) o) {
					Program prog = (Program) p;
					database.insertEpgProgram(prog.channelId, prog.startTime, prog.duration, queryDate.toString(),
							prog.title, prog.description, prog.genre, prog.level, prog.type, prog.programId, prog.broadcastRights);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			dataLock.readLock().unlock();
		}
	}

	/** Supprime les programmes hors de la plage de la date */
	void purgeOutsideDate(EpgDay date) {
		dataLock.writeLock().lock();
		try {
			for (Object o : programLists) {
				ArrayList list = (ArrayList) o;
				Iterator pi = list.iterator();
				while (pi.hasNext()) {
					Program prog = (Program) pi.next();
					// A program is kept only when it is tagged with this date and overlaps its
					// window. dirtyDates is then reduced to this date alone.
					if (date.matches(prog.dateKey) && prog.endTime >= date.getMillis() + startOffset
							&& prog.startTime <= date.getMillis() + endOffset) {
						continue;
					}
					prog.discarded = true;
					pi.remove();
				}
			}
		} finally {
			dataLock.writeLock().unlock();
		}
		Set keptDates = new HashSet();
		keptDates.add(date.toString());
		dirtyDates.retainAll(keptDates);
		dispatchDateChanged(new EpgDay(context, date));
	}

	/** Sauvegarde les programmes d'une date en base, une transaction par chaine */
	void storeDatePrograms(EpgDay date, String lastModified) {
		database.insertEpgStatus(date.toString(), lastModified);
		database.saveEpgStatus(date.toString(), System.currentTimeMillis());
		// The read lock keeps writers out of programLists while rows are written. Last-modified
		// and update time are saved before the programs.
		dataLock.readLock().lock();
		try {
			// The delete is committed on its own. Each channel is then inserted in its own
			// transaction, so a failing channel rolls back only its own rows.
			database.beginTransaction();
			try {
				database.deleteEpgForDate(queryDate.toString());
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			for (Object o : programLists) {
				database.beginTransaction();
				try {
					for (Object p : (ArrayList) o) {
						Program prog = (Program) p;
						database.insertEpgProgram(prog.channelId, prog.startTime, prog.duration, queryDate.toString(),
								prog.title, prog.description, prog.genre, prog.level, prog.type, prog.programId, prog.broadcastRights);
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} finally {
			dataLock.readLock().unlock();
		}
	}

	/** Lance la requete des programmes de la date si le cache n'est plus valide */
	void requestPrograms(EpgDay date) {
		requestPending = false;
		// The current day is fetched only when it has never been updated (update time 0). After
		// that the stored data is used whatever its age.
		if (date.isNow()) {
			if (database.getLastQueriedSince(date.toString()) == 0L) {
				Bundle bundle = new Bundle();
				bundle.putString("dateStr", date.toString());
				bundle.putString("lastModifiedSince", null);
				currentRequest = new Request(RequestType.CURRENT_PROGRAMS, bundle, this);
				currentRequest.setResult(this);
				service.enqueue(currentRequest);
			} else {
				// Result 15 skips placeholder filling in finishQuery, but QUERY_FINISHED is still
				// posted.
				finishQuery(15, date.toString(), null);
			}
		} else {
			String lastModified = database.getLastModifiedSince(date.toString());
			long lastUpdate = database.getLastQueriedSince(date.toString());
			// Other days are refetched once older than cacheValidityMs, with the stored
			// last-modified value passed as lastModifiedSince.
			if (System.currentTimeMillis() - lastUpdate > cacheValidityMs) {
				if (service != null) {
					Bundle bundle = new Bundle();
					bundle.putString("dateStr", date.toString());
					bundle.putString("lastModifiedSince", lastModified);
					currentRequest = new Request(RequestType.PROGRAMS_FOR_DATE, bundle, this);
					currentRequest.setResult(this);
					service.enqueue(currentRequest);
				}
			} else {
				finishQuery(15, date.toString(), null);
			}
		}
	}

	/** @return true si la date est le jour courant ou si la date courante est celle des donnees */
	boolean isCurrentOrDisplayed(EpgDay date) {
		// Taken together, the two compareDay tests mean currentDate and queryDate fall on the same
		// day.
		return date.isNow() || currentDate.compareDay(queryDate) >= 0 && currentDate.compareDay(queryDate) <= 0;
	}

	/** Supprime les programmes de la date */
	void removeDatePrograms(EpgDay date) {
		dataLock.writeLock().lock();
		try {
			for (Object o : programLists) {
				ArrayList list = (ArrayList) o;
				Iterator pi = list.iterator();
				while (pi.hasNext()) {
					Program prog = (Program) pi.next();
					// This drops the date's programs from every channel, then drops the date from
					// dirtyDates.
					if (date.matches(prog.dateKey)) {
						prog.discarded = true;
						pi.remove();
					}
				}
			}
		} finally {
			dataLock.writeLock().unlock();
		}
		Set removedDates = new HashSet();
		removedDates.add(date.toString());
		dirtyDates.removeAll(removedDates);
		dispatchDateChanged(new EpgDay(context, date));
	}

	/** Charge les programmes de la date depuis la base */
	void loadProgramsFromDatabase(EpgDay date) {
		Cursor cursor = database.getEpgForDate(date.toString());
		int channelIdColumn = cursor.getColumnIndexOrThrow("chaineId");
		int idColumn = cursor.getColumnIndexOrThrow("id");
		int titleColumn = cursor.getColumnIndexOrThrow("title");
		int descriptionColumn = cursor.getColumnIndexOrThrow("description");
		int categoryColumn = cursor.getColumnIndexOrThrow("category");
		int levelColumn = cursor.getColumnIndexOrThrow("level");
		int durationColumn = cursor.getColumnIndexOrThrow("duration_int");
		int startTimeColumn = cursor.getColumnIndexOrThrow("startTimeTotalInt");
		int endTimeColumn = cursor.getColumnIndexOrThrow("endTimeTotalInt");
		int typeColumn = cursor.getColumnIndexOrThrow("programType");
		int dateColumn = cursor.getColumnIndexOrThrow("date");
		notifyListeners();
		dataLock.writeLock().lock();
		try {
			int lastChannelIndex = -1;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Program prog = new Program(context);
				// The stored integer channel id is looked up as a string. Rows for channels not in
				// the list are skipped.
				prog.channelIndex = EpgControllerHolder.controller.getChannelIndex(String.valueOf(cursor.getInt(channelIdColumn)));
				if (prog.channelIndex != -1) {
					prog.setChannelId((long) cursor.getInt(channelIdColumn))
						.setTitle(cursor.getString(titleColumn))
						.setDescription(cursor.getString(descriptionColumn))
						.setGenre(cursor.getString(categoryColumn))
						.setLevel(cursor.getString(levelColumn))
						.setDuration(cursor.getInt(durationColumn))
						.setStartTime(cursor.getLong(startTimeColumn))
						.setEndTime(cursor.getLong(endTimeColumn))
						.setType(Program.types[cursor.getInt(typeColumn)])
						.setDateKey(cursor.getString(dateColumn))
						.setProgramId(cursor.getLong(idColumn));
					// A start before the window is clamped for drawing only; startTime keeps the
					// stored value.
					if (prog.startTime < date.getMillis() + startOffset) {
						prog.viewStart = date.getMillis() + startOffset;
					} else {
						prog.viewStart = prog.startTime;
					}
					ChannelInfo chanInfo = getChannelByKey(Long.valueOf(prog.channelId));
					// Rows must arrive grouped by channel. Each time the channel changes, that
					// channel's list is cleared, and a date update is dispatched after every
					// channel but the first.
					if (lastChannelIndex != prog.channelIndex) {
						// Nouvelle chaine : on vide ses anciens programmes
						Iterator pi = ((ArrayList) programLists.get(chanInfo.getPosition())).iterator();
						while (pi.hasNext()) {
							((Program) pi.next()).discarded = true;
						}
						((ArrayList) programLists.get(chanInfo.getPosition())).clear();
						if (lastChannelIndex != -1) {
							// Listeners run here while the write lock is held, so readers on other
							// threads wait until the whole load ends.
							dispatchDateChanged(new EpgDay(context, date));
							Thread.yield();
						}
						lastChannelIndex = prog.channelIndex;
					}
					((ArrayList) programLists.get(chanInfo.getPosition())).add(prog);
				}
				cursor.moveToNext();
			}
		} finally {
			dataLock.writeLock().unlock();
		}
		cursor.close();
	}

	/** Vide les programmes de toutes les chaines */
	void clearAllPrograms(EpgDay date) {
		dataLock.writeLock().lock();
		try {
			for (Object o : programLists) {
				ArrayList list = (ArrayList) o;
				Iterator pi = list.iterator();
				while (pi.hasNext()) {
					((Program) pi.next()).discarded = true;
				}
				list.clear();
			}
		} finally {
			dataLock.writeLock().unlock();
		}
		dispatchDateChanged(new EpgDay(context, date));
	}

	// metadata --->
	/** programme courant */
	@Override
	public final void onProgram(String dateStr, Program prog) throws EpgParseException {
		// Throwing stops the parser once stopped is set.
		if (stopped.get() == true) {
			throw new EpgParseException();
		}

		
		ChannelInfo chanInfo = getChannelByKey(Long.valueOf(prog.channelId));
		if (chanInfo != null) {
			//on recupere la liste des programmes
			dataLock.writeLock().lock();
			try {
				List list = (ArrayList)programLists.get(chanInfo.getPosition());
				final EpgDay programDate = new EpgDay(context, dateStr);
				// Programs that do not overlap the day window are dropped. One starting before the
				// window is drawn from the window start.
				if (prog.endTime > programDate.getMillis() + startOffset && prog.startTime < programDate.getMillis() + endOffset) {
					if (prog.startTime < programDate.getMillis() + startOffset) {
						prog.viewStart = programDate.getMillis() + startOffset;
					} else {
						prog.viewStart = prog.startTime;
					}
					//on place le nouveau programme
					int previousIndex = Collections.binarySearch(list, prog);
					// The list must stay in the order Program's comparison gives, or binarySearch
					// is meaningless; a miss returns -(insertion point) - 1, turned back into the
					// insertion point here.
					if (previousIndex < 0) {
						previousIndex = -previousIndex - 1;
					}
					
					// From here on, previous is the entry at the insertion point, which follows
					// prog, and next is the entry just before it.
					Program previous = (previousIndex < list.size()) ? (Program)list.get(previousIndex) : null;
					Program next = ((previousIndex > 0) ? (Program)list.get(previousIndex - 1) : null);
					Program diffusion = null;
							
					// If prog runs into the following entry, prog is cut to end where that entry
					// starts. The remainder, from that entry's end to prog's old end, is kept as
					// diffusion to fill later gaps.
					if ((previous != null) && (prog.endTime > previous.startTime)) {
						// Replay
						diffusion = new Program(prog);
						diffusion.startTime = previous.endTime;
						prog.endTime = previous.startTime;
					}

					// An earlier entry that prog starts inside is cut to end at prog's start; if
					// that leaves it zero long it is removed and the index moves back one.
					if (next != null && prog.startTime >= next.startTime && prog.startTime < next.endTime) {
						next.endTime = prog.startTime;
						updateDurationSeconds(next);
						if (next.startTime == next.endTime) {
							list.remove(previousIndex - 1);
							previousIndex--;
						}
						
					}
	
					updateDurationSeconds(prog);
					list.add(previousIndex, prog);
					
					if (diffusion != null) {
						// Skip past prog and the entry that cut it. Example, for a list sorted by
						// start: A 10:00-11:00, B 12:00-13:00, new prog 09:00-12:30. prog becomes
						// 09:00-10:00 and diffusion 11:00-12:30. The loop inserts 11:00-12:00
						// before B, then diffusion starts at 13:00 and is empty, giving 09-10, A,
						// 11-12, B.
						previousIndex += 2;
						while (previousIndex < list.size() && (diffusion.startTime < diffusion.endTime)) {
							Program replay = (Program)list.get(previousIndex);
							// Only the gap between the last covered entry and the next one is
							// filled, capped at the next one's start.
							if (previous.endTime < replay.startTime) {
								// diffusion completes gap
								Program diffusionOrGap = new Program(diffusion);
								diffusionOrGap.endTime = Math.min(diffusionOrGap.endTime, replay.startTime);
								updateDurationSeconds(diffusionOrGap);
								list.add(previousIndex, diffusionOrGap);
								previousIndex++;
							}

							previous = replay;
							diffusion.startTime = replay.endTime;
							previousIndex++;
						}
						// Whatever is left after the last entry is appended.
						if (diffusion.startTime < diffusion.endTime) {
							// still data to add
							updateDurationSeconds(diffusion);
							list.add(previousIndex, diffusion);
						}
					}
				}
			} finally {
				dataLock.writeLock().unlock();
			}
		}
	}

	/** Sets duration of the program in seconds */
	private final static void updateDurationSeconds(Program prog) {
		// Milliseconds are converted to seconds and the cast truncates, e.g. 5,999 ms gives 5 s.
		prog.duration = (int)((prog.endTime - prog.startTime) / 1000);
	}
		
	// <--- metadata
	/** debut de la liste des programmes */
	@Override
	public final void onChannelStart(String chanId) throws EpgParseException {
		if (stopped.get() == true) {
			throw new EpgParseException();
		}
		
		ChannelInfo chanInfo = getChannel(chanId);
		if (chanInfo != null) {
			dataLock.writeLock().lock();
			try {
				List list = (ArrayList)programLists.get(chanInfo.getPosition());
				// The channel's list is emptied when its data starts, so parsed programs replace
				// old ones rather than merge with them.
				list.clear();
			} finally {
				dataLock.writeLock().unlock();
			}
			
		}
	}
	/** fin de la liste des programmes d'une chaine */
	@Override
	public final void onChannelParsed(String dateStr, String chanId) {
		ChannelInfo chanInfo = getChannel(chanId);
		if (chanInfo != null) {
			EpgDay epgDay = new EpgDay(context, dateStr);
			// Placeholders are added if needed before listeners hear of the date.
			fillChannelPrograms(epgDay, chanId);
			dispatchDateChanged(new EpgDay(context, dateStr));
		}
	}
	/** fin du parser EPG */
	@Override
	public final void onEpgEnd() {
		notifyListeners();
	}

	
	/**
	 * Result 0 means new data arrived: channels left empty get "no information" blocks and hidden
	 * channels get their logo blocks. QUERY_FINISHED is always posted, carrying the result and the
	 * new last-modified value.
	 */
	private void finishQuery(int result, String queryDateStr, String newLastModified) {
		if (result == 0) {
			EpgDay epgDay = new EpgDay(context, queryDateStr);
			/** on vide les programs et on loop si necessaires */
			for(Object o: channelList ){
				ChannelInfo chanInfo=(ChannelInfo)o;
				
				List list = (ArrayList)programLists.get(chanInfo.getPosition());
				// On boucle si necessaire
				if(list.isEmpty() == true){
					fillChannelPrograms(epgDay, chanInfo.getId());
								
				}else{
					if ((chanInfo.isVisible() == false)) {
						fillChannelPrograms(epgDay, chanInfo.getId());
					} 
				}
			}						
		}
		
		Message message = Message.obtain();
		message.what = QueryMessage.QUERY_FINISHED.ordinal();
		message.arg1 = result;
		message.obj = newLastModified;
		sendMessage(message);
	}

	final void notifyListeners() {
		synchronized (listeners) {
			for (Object o : listeners) {
				// Les listeners ne sont pas notifies ici
			}
		}
	}

	void dispatchDateChanged(EpgDay date) {
		// Listeners run on the caller's thread while the listener list is locked.
		synchronized (listeners) {
			for (Object o : listeners) {
				((EpgListener)o).onProgramsUpdated(date);
			}
		}
	}

	/** RAZ des programmes de la chaine */
	private void fillChannelPrograms(EpgDay startDate, String chanId) {
				
		ChannelInfo channel = getChannel(chanId);
		if(channel!=null){
			dataLock.writeLock().lock();
			try {
				List chanPrgs = (List)programLists.get(channel.getPosition());
				// A hidden channel with a logo URL always has its programs replaced by 12 logo
				// blocks. A visible one gets "no information" blocks only when its list is empty.
				if (channel.isVisible() == false && !TextUtils.isEmpty(channel.getLogoUrl())) {
					// Hide existing programs
					for (Object o : chanPrgs) {
						((Program)o).discarded = true;
					}
					
					// Chaine absente du bouquet : mettre le nom de la chaine :
					chanPrgs.clear();
					addPlaceholderPrograms(chanPrgs, startDate, channel.getNumericId(), channel.getName(), channel.getLogoUrl());
				} else {
					if (chanPrgs.size() == 0) {
						// No program retrieved for this channel: informs the user
						String noInfoText = context.getString(R.string.str_program_no_information);
						// chaine sans epg : creation des blocs :
						addPlaceholderPrograms(chanPrgs, startDate, channel.getNumericId(), noInfoText, "");
					}
				}
				
			} finally {
				dataLock.writeLock().unlock();
			}
			
		}
	}

	/* Remplis l'espace d'un jour avec des pas de 2 heures */
	private void addPlaceholderPrograms(List chanPrgs, EpgDay date, long chanId, String noInfoText, String logoUrl) {
		// 12 blocks of 7,200,000 ms (2 h) cover 24 hours: the first starts at date.getMillis() and
		// the last ends 86,400,000 ms later.
		long millis = date.getMillis();
		Program prog;
		long duration = 7200000L;
		for(int i=0 ; i<12 ; i++){
			prog = new Program(context);
			prog.setChannelId(chanId)
				.setTitle(noInfoText)
				.setDescription(logoUrl)
				.setGenre("")
				.setLevel("")
				.setDuration((int) (duration / 1000) )
				.setStartTime(millis)
				.setEndTime(millis + duration)
				.setViewStart(millis)
				.setType(ProgramType.LOOP_CHANNEL)
				.setDateKey(date.toString())
				.setBroadcastRights("true");
			
			
			// Valide l'ajout
			chanPrgs.add(prog);
			millis += duration;
		}
	}

}
