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
	private final List<AdNetworkError> adNetworkErrors;

	public AdfurikunMovieError(MovieErrorType errorType) {
		this(errorType, null);
	}

	/** An error with the ad networks' own errors behind it. */
	public AdfurikunMovieError(MovieErrorType errorType, List<AdNetworkError> adNetworkErrors) {
		this.errorType = errorType;
		this.adNetworkErrors = adNetworkErrors;
	}

	public List<AdNetworkError> getAdNetworkErrors() {
		return adNetworkErrors;
	}

	public MovieErrorType getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorType.ordinal();
	}
}
