package unnamed;

/**
 * STAND-IN for the phone operator's online community service (sign-in, leaderboards, rating,
 * score submission), which cannot be had here. Skeleton: members only.
 */
public final class CommunityInfo {
    public volatile boolean stopped;

    public void fetchProfile(GameScreen listener) {
    }

    public void login(String user, String pin, GameScreen listener) {
    }

    public void fetchScores(String board, int start, int count, GameScreen listener) {
    }

    public void submitRating(int rating, String comment, GameScreen listener) {
    }

    public void openCommunity(GameScreen listener) {
    }

    public void request(int score, String board, String data, GameScreen listener) {
    }
}
