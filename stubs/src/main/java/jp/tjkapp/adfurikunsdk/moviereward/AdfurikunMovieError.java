/*
 * Stand-in for the Adfurikun SDK's ad error (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.List;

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

	/** An error with the ad networks' own errors behind it; the stand-in keeps only its type. */
	public AdfurikunMovieError(MovieErrorType errorType, List<AdNetworkError> adNetworkErrors) {
		this(errorType);
	}

	public MovieErrorType getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorType.ordinal();
	}
}
