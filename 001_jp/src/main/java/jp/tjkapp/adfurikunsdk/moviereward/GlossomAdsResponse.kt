package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A class that contains HTTP response information to the GlossomAds API endpoint.
 *
 * @property isSuccess GlossomAds SDK API result 'true' is success otherwise false.
 * @property isTimeout The result of the API timeout to the GlossomAds SDK API.
 * @property data The result (response string(OUT)) of the data retrieved from the GlossomAds SDK API.
 * @property requestUrl HTTP request URL (IN).
 * @property filePath Response string storage path (OUT).
 * @property zoneId Zone ID.
 * @property adId advertisement ID for downloaded ADs (OUT).
 * @property contentSize Content file size (OUT).
 * @property downloadedSize Downloaded file size.
 * @property elapsedTime HTTP request execution time (OUT).
 * @property speed The average of the ability to receive data.
 * @property responseCode HTTP response code.
 * @property errorMessage Error message.
 */
data class GlossomAdsResponse(
	var isSuccess: Boolean = false,
	var isTimeout: Boolean = false,
	var data: String? = null,
	var requestUrl: String? = null,
	var filePath: String? = null,
	var zoneId: String? = null,
	var adId: String? = null,
	var contentSize: Int = 0,
	var downloadedSize: Int = 0,
	var elapsedTime: Float = 0.0f,
	var speed: Float = 0.0f,
	var responseCode: Int = 0,
	var errorMessage: String = ""
)
