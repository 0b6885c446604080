/*
 * Stand-in for the Adfurikun SDK's ad error (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {

	public enum MovieErrorType {
		NO_AD,
		PLAYER_ITEM_PLAY_FAILURE,
		OTHER_ERROR
	}

	private final MovieErrorType errorType;

	public AdfurikunMovieError(MovieErrorType errorType) {
		this.errorType = errorType;
	}

	public MovieErrorType getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorType.ordinal();
	}
}
