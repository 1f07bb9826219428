package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class InlineImageUtil {

	/**
	 * HTML ready to show: each inline (data URI) image is saved as a file of the web application
	 * under path/id/ and the image points at that file.
	 */
	public static String handleHTMLContent(DataObject dataObject, String module, Object attachments, String field, long id, String html, String path) throws Exception {
		Document document = Jsoup.parseBodyFragment(html);
		int count = 0;
		for (Element image : document.select("img[src^=data:image/]")) {
			String src = image.attr("src");
			String url = path + "/" + id + "/" + field + "_" + (++count) + "." + src.substring("data:image/".length(), src.indexOf(';'));
			File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "webapps" + File.separator + "ROOT" + url);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1)));
			image.attr("src", url);
		}
		return document.body().html();
	}
}
