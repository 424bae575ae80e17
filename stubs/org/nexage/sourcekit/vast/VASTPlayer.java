/*
 * Each loadVideoWithUrl call runs on a thread of its own and ends in one post to the main looper:
 * vastError with 301 for a failed or non-200 fetch, 100 for a parse failure, 403 when no playable
 * media file was found, else vastReady after the model is stored, so getVastModel stays null until
 * a load succeeds.
 */
package org.nexage.sourcekit.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import org.nexage.sourcekit.vast.model.VASTModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * STAND-IN for SourceKit's VASTPlayer (SourceKit is not served by any registry). It fetches a VAST
 * document off the main thread, reads its Impression, Error, Tracking and MediaFile elements into a
 * VASTModel, picks the first media file that Android plays, and reports on the main thread. The
 * error codes are those of the VAST specification.
 */
public class VASTPlayer {
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_LOAD = 301;
    public static final int ERROR_NO_MEDIA_FILE = 403;
    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    public interface VASTPlayerListener {
        public void vastReady();
        public void vastError(int error);
        public void vastClick();
        public void vastComplete();
    }

    private final VASTPlayerListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VASTModel vastModel;

    /**
     * The context is ignored in this stub, unlike SourceKit's player, which keeps it to start its
     * own playback activity.
     */
    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this.listener = listener;
    }

    public VASTModel getVastModel() {
        return vastModel;
    }

    public void loadVideoWithUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document document;
                try {
                    document = fetch(url);
                } catch (IOException e) {
                    report(null, ERROR_LOAD);
                    return;
                } catch (ParserConfigurationException | SAXException e) {
                    report(null, ERROR_XML_PARSE);
                    return;
                }
                VASTModel model = read(document);
                report(model, model.getPickedMediaFileURL() == null ? ERROR_NO_MEDIA_FILE : 0);
            }
        }).start();
    }

    private static Document fetch(String url) throws IOException, ParserConfigurationException, SAXException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
    }

    private static VASTModel read(Document document) {
        HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
        NodeList trackings = document.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            TRACKING_EVENTS_TYPE event;
            try {
                event = TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event"));
            } catch (IllegalArgumentException e) {
                continue; // an event that the player does not fire
            }
            if (!trackingUrls.containsKey(event)) {
                trackingUrls.put(event, new ArrayList<String>());
            }
            trackingUrls.get(event).add(tracking.getTextContent().trim());
        }
        String pickedMediaFile = null;
        NodeList mediaFiles = document.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFiles.getLength() && pickedMediaFile == null; i++) {
            Element mediaFile = (Element) mediaFiles.item(i);
            if (PLAYABLE_TYPES.contains(mediaFile.getAttribute("type"))) {
                pickedMediaFile = mediaFile.getTextContent().trim();
            }
        }
        return new VASTModel(texts(document, "Impression"), texts(document, "Error"), trackingUrls, pickedMediaFile);
    }

    private static List<String> texts(Document document, String tagName) {
        List<String> texts = new ArrayList<String>();
        NodeList elements = document.getElementsByTagName(tagName);
        for (int i = 0; i < elements.getLength(); i++) {
            texts.add(elements.item(i).getTextContent().trim());
        }
        return texts;
    }

    // A model without a media file is no model: the listener hears of an error instead.
    private void report(final VASTModel model, final int error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == 0) {
                    vastModel = model;
                    listener.vastReady();
                } else {
                    listener.vastError(error);
                }
            }
        });
    }
}
