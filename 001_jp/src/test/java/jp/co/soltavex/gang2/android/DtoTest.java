package jp.co.soltavex.gang2.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DtoTest {

	@Test
	public void fileUrlAndUuidText() {
		ImageDataDto image = new ImageDataDto();
		image.urlScheme = "file";
		image.filePath = "data/img";
		image.dataName = "a.png";
		assertEquals("file://data/img/a.png", image.getFileUrl());

		BgmDataDto bgm = new BgmDataDto();
		bgm.urlScheme = "https";
		bgm.filePath = "cdn/bgm";
		bgm.dataName = "b.ogg";
		assertEquals("https://cdn/bgm/b.ogg", bgm.getFileUrl());

		UuidDto uuid = new UuidDto();
		uuid.id = 3;
		uuid.status = 1;
		uuid.udId = "U";
		uuid.uuId = "X";
		// Fields the test leaves unset appear as null or 0 between the set values.
		assertEquals("code:3,1Unull" + "Xnullnull0", uuid.toString());
	}
}
