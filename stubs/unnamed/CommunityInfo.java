package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * STAND-IN for the phone operator's online community service (sign-in, leaderboards, rating,
 * score submission, the operator's community portal), which cannot be had here.
 *
 * <p>It talks to no network and holds no canned data. It answers from what the game sent to it in
 * this run of the program (one JVM): the name the player logged in with, the scores and times
 * submitted per board and the rating given. That record is static, so it is shared by every
 * CommunityInfo object, including the ones the game makes after abandoning a request
 * ({@code GameScreen.restartWorker()}), and it is empty again at the next start.
 *
 * <p>As the real service did, every call returns at once and is answered later, on this object's
 * own worker thread, through the callbacks of the canvas that made the call:
 * <ul>
 * <li>{@link #fetchProfile}: {@code onProfileLoaded(name)} once a login was made in this run,
 * otherwise {@code onDismiss(NOT_LOGGED_IN)} (-40, which the game answers with its log-in menu,
 * screen 52);</li>
 * <li>{@link #login}: {@code onLoginSucceeded(message)} (screen 57, online). A name already used in
 * this run with another password is refused: screen 55 with the message and a retry;</li>
 * <li>{@link #fetchScores}: {@code onScoresReceived(board)} with a {@link BitmapFont} holding the
 * requested entries of the sorted board (an empty board has entryCount 0);</li>
 * <li>{@link #submitRating}: screen 59 (thanks), or 60 without a player;</li>
 * <li>{@link #submitScore}: {@code onScoreSubmitted(message)}, or {@code onScoreNotSent()} without a
 * player;</li>
 * <li>{@link #openCommunity}: there is no portal to hand over to, so {@code resetView()} and the
 * "community message" screen (66, or 67 for CNG).</li>
 * </ul>
 * The game shows screen 50 ("connecting") meanwhile and gives up by itself after 60 s. When it
 * gives up or the player cancels, it sets {@link #stopped} and notifies this object; from then on
 * this worker answers nothing and ends.
 *
 * <p>The player of a request is the name logged in with in this run. Without one (the game went
 * online with a nickname stored by an earlier run, which the operator's service would still know),
 * it is the nickname the game shows. Only {@link #fetchProfile} insists on a login in this run.
 */
public final class CommunityInfo implements Runnable {
    /** The error code of a profile request while nobody is logged in; the game then offers to log in. */
    static final int NOT_LOGGED_IN = -40;
    /** The error code of a refused login; outside (-40, 0], so screen 55 shows the message and retries. */
    static final int LOGIN_REFUSED = -41;
    /** How long an answer takes, so the "connecting" screen is seen and the calling frame is over. */
    static final int ANSWER_DELAY_MS = 300;

    private static final int PROFILE = 0, LOGIN = 1, SCORES = 2, RATING = 3, COMMUNITY = 4, SUBMIT = 5;

    // ------------------------------------------------------------ what the game sent in this run
    private static final Object RECORD = new Object();
    /** The name of the last successful login, null before the first. */
    private static String player;
    /** Name → password of its first login ("" when none was given). */
    private static final Hashtable passwords = new Hashtable();
    /** Board ("" = championship, "rallyN" = rally N) → Vector of Entry, best first. */
    private static final Hashtable boards = new Hashtable();
    /** Name → Integer, the last rating given. */
    private static final Hashtable ratings = new Hashtable();

    /** Set by the game when it gives up on this object; the worker then ends without answering. */
    public volatile boolean stopped;

    /** Calls not answered yet, oldest first: Object[] {Integer kind, args..., GameScreen}. */
    private final Vector calls = new Vector();

    public CommunityInfo() {
        new Thread(this, "community stand-in").start();
    }

    public void fetchProfile(GameScreen listener) {
        post(new Object[] {new Integer(PROFILE), listener});
    }

    public void login(String user, String pin, GameScreen listener) {
        post(new Object[] {new Integer(LOGIN), user, pin, listener});
    }

    public void fetchScores(String board, int start, int count, GameScreen listener) {
        post(new Object[] {new Integer(SCORES), board, new Integer(start), new Integer(count), listener});
    }

    public void submitRating(int rating, String comment, GameScreen listener) {
        post(new Object[] {new Integer(RATING), new Integer(rating), comment, listener});
    }

    public void openCommunity(GameScreen listener) {
        post(new Object[] {new Integer(COMMUNITY), listener});
    }

    /** Submits a score ("" board, points) or a rally time ("rallyN" board, ms, packed splits in data). */
    public void submitScore(int score, String board, String data, GameScreen listener) {
        post(new Object[] {new Integer(SUBMIT), new Integer(score), board, data, listener});
    }

    private synchronized void post(Object[] call) {
        calls.addElement(call);
        notify();
    }

    /** The worker: takes the calls in order and answers each, until {@link #stopped}. */
    public void run() {
        while (true) {
            Object[] call;
            synchronized (this) {
                try {
                    while (!stopped && calls.isEmpty()) {
                        wait();
                    }
                    if (!stopped) {
                        wait(ANSWER_DELAY_MS); // the service takes a moment; restartWorker's notify cuts it short
                    }
                } catch (InterruptedException e) {
                    stopped = true;
                }
                if (stopped) {
                    return;
                }
                call = (Object[]) calls.elementAt(0);
                calls.removeElementAt(0);
                // The answer is given while this monitor is held: once restartWorker() has set
                // stopped and got past its notify, this worker has answered its last call.
                try {
                    answer(call);
                } catch (RuntimeException e) {
                    // a fault in the game's callback must not end the service
                    e.printStackTrace();
                }
            }
        }
    }

    private void answer(Object[] call) {
        GameScreen game = (GameScreen) call[call.length - 1];
        switch (((Integer) call[0]).intValue()) {
            case PROFILE: {
                String name;
                synchronized (RECORD) {
                    name = player;
                }
                if (name == null) {
                    game.onDismiss(NOT_LOGGED_IN);
                } else {
                    game.onProfileLoaded(name);
                }
                break;
            }
            case LOGIN:
                login(game, (String) call[1], (String) call[2]);
                break;
            case SCORES:
                game.onScoresReceived(scores((String) call[1], ((Integer) call[2]).intValue(), ((Integer) call[3]).intValue(),
                        playerOf(game)));
                break;
            case RATING: {
                String name = playerOf(game);
                if (name == null) {
                    game.loadScene(60); // "your rating could not be sent"
                    break;
                }
                synchronized (RECORD) {
                    ratings.put(name, call[1]);
                }
                game.loadScene(59); // "thank you for rating"; the game keeps the chosen row itself
                break;
            }
            case COMMUNITY:
                // The operator's portal would take over the phone here; the game saves first.
                game.resetView();
                game.loadScene("CNG".equals(operator()) ? 67 : 66);
                break;
            case SUBMIT: {
                String name = playerOf(game);
                if (name == null) {
                    game.onScoreNotSent(); // "could not be sent"; the game keeps the score and retries
                    break;
                }
                String board = (String) call[2];
                game.onScoreSubmitted(submit(board == null ? "" : board, name, ((Integer) call[1]).intValue(), (String) call[3]));
                break;
            }
            default:
                break;
        }
    }

    private static void login(GameScreen game, String user, String pin) {
        String password = pin == null ? "" : pin;
        String refused = null;
        synchronized (RECORD) {
            String known = (String) passwords.get(user);
            if (known != null && pin != null && !known.equals(password)) {
                refused = "Wrong password for " + user + ".";
            } else {
                if (known == null) {
                    passwords.put(user, password);
                }
                player = user;
            }
        }
        if (refused != null) {
            game.loginError = LOGIN_REFUSED;
            game.serviceMessage = refused.toCharArray();
            game.loadScene(55); // login result: the message, OK goes back to the name entry
        } else {
            game.onLoginSucceeded("Logged in as " + user + ".");
        }
    }

    /** The entries start..start+count-1 of the sorted board (start below 0 counts from 0). */
    static BitmapFont scores(String board, int start, int count, String name) {
        BitmapFont result = new BitmapFont();
        synchronized (RECORD) {
            Vector entries = (Vector) boards.get(board == null ? "" : board);
            int size = entries == null ? 0 : entries.size();
            int first = Math.max(0, start);
            int n = Math.max(0, Math.min(count, size - first));
            result.entryCount = n;
            result.entryNames = new String[n];
            result.entryScores = new int[n];
            result.entryData = new String[n];
            for (int i = 0; i < n; i++) {
                Entry e = (Entry) entries.elementAt(first + i);
                result.entryNames[i] = e.name;
                result.entryScores[i] = e.value;
                result.entryData[i] = e.data;
            }
            result.playerRank = rank(entries, name);
        }
        return result;
    }

    /** Records the value if it is the player's best on the board, and says where it stands. */
    private static String submit(String board, String name, int value, String data) {
        boolean lowerIsBetter = board.length() != 0; // rally boards hold times, the championship points
        synchronized (RECORD) {
            Vector entries = (Vector) boards.get(board);
            if (entries == null) {
                entries = new Vector();
                boards.put(board, entries);
            }
            int old = rank(entries, name);
            Entry previous = old == 0 ? null : (Entry) entries.elementAt(old - 1);
            boolean best = previous == null || (lowerIsBetter ? value < previous.value : value > previous.value);
            if (best) {
                if (previous != null) {
                    entries.removeElementAt(old - 1);
                }
                int at = 0;
                // a tie goes below the entries already there
                while (at < entries.size() && !better(value, ((Entry) entries.elementAt(at)).value, lowerIsBetter)) {
                    at++;
                }
                entries.insertElementAt(new Entry(name, value, data == null ? "" : data), at);
            }
            return (best ? "New best! " : "Sent. ") + "You are number " + rank(entries, name) + " of " + entries.size()
                    + " on this board.";
        }
    }

    private static boolean better(int a, int b, boolean lowerIsBetter) {
        return lowerIsBetter ? a < b : a > b;
    }

    /** 1-based position of the name on the board, 0 when it is not there. */
    private static int rank(Vector entries, String name) {
        for (int i = 0; name != null && entries != null && i < entries.size(); i++) {
            if (((Entry) entries.elementAt(i)).name.equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The player of the session: this run's login, else the nickname the game stored earlier. */
    private static String playerOf(GameScreen game) {
        synchronized (RECORD) {
            if (player != null) {
                return player;
            }
        }
        char[] nick = game.getDisplayText(false);
        return nick == null || nick.length == 0 ? null : new String(nick);
    }

    private static String operator() {
        return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
    }

    private static final class Entry {
        final String name;
        final int value;
        final String data;

        Entry(String name, int value, String data) {
            this.name = name;
            this.value = value;
            this.data = data;
        }
    }
}
