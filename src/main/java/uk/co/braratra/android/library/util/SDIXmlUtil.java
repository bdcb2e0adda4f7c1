/*
 * Turns XML responses into app objects and pulls error codes out of failed responses. getErrorCode
 * and parseTracks cut the text at its "<?xml" declaration, parse it with a DOM builder and check
 * the root's status attribute; mapErrorToResource then turns a numeric error code into a string
 * resource id. parseTracks walks "tracks"/"track" elements by hand into SDIPreviewTrackShopItem
 * objects, and parseRelease builds an XMLRelease, saving each artist it meets into the local
 * database. Every "download" subtree is written back to text by nodeToString and read into
 * XmlDownload through the shared static sPersister. sPersister must be injected before any
 * download is parsed.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nz.co.meldavia.android.util.JSAIntegerUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItemGetter;

/**
 * Util class for handling xml parsing logic.
 *
 */
@SuppressWarnings("unused")
public class SDIXmlUtil {



    /**
     * Shared Simple XML serializer used by parseDownload and parsePackages; if injection has not
     * happened it is null, and the resulting NullPointerException is caught and rethrown wrapped
     * in ParseException.
     */
    @Inject
    static Serializer sPersister;

    //********************************************** TYPES **********************************************

    public static class ParseException extends Exception {

        /**
         * Wraps whatever the serializer or transformer threw, so callers of parseDownload and
         * parsePackages handle a single checked type with the original cause attached.
         */
        public ParseException(Exception e) {
            super(e);
        }
    }


    @SuppressWarnings("unused")
    @Root(strict = false)
    public static class LegacyPrice {
    }




    /**
     * Release built by parseRelease, holding two independent price sources: mPackages, filled by
     * applyDownload through setPackages, and a legacy price helper that any legacy setter creates
     * on first use. The deprecated price getters all delegate to SDIPurchasableItem.Helper with
     * this object, so what they report depends on which source getPackages returns.
     */
    public static class XMLRelease implements Serializable, SDIPackaged, SDIPurchasableItem.Setter, SDIPurchasableItemGetter {

        /**
         * Null until applyDownload stores the formats derived from the parsed download.
         */
        private List<SDIFormat> formats;
        /**
         * Stays 0 when the release node has no attributes, and becomes -1 when it has attributes
         * but no "id".
         */
        private long            sdiId;
        private long            artistSdiId;
        private String          artistName;
        private String          artistAppearsAs;
        private String          releaseVersion;
        private String          title;
        private String          coverUrl;
        private String          releaseDate;
        private String          labelName;
        private String          mRawShareUrl;
        /**
         * Null until an "explicitContent" element is seen; Boolean.valueOf makes it true only for
         * the text "true" in any letter case.
         */
        private Boolean		    mExplicit;
        /**
         * Null until one of the legacy setters runs; its presence alone decides what getPackages
         * returns.
         */
        private SDILegacyPriceHelper mLegacyPriceHelper;

        //---------- SDIPurchasableItemGetter
        @Override
        @Deprecated
        public String getFormattedRetailPrice() {
            return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
        }

        @Override
        @NonNull
        public List<? extends SDIPackage> getPackages() {

            // legacy prices take precedence over the parsed packages
            if (mLegacyPriceHelper != null) {
                // After even one legacy setter call, the helper's packages replace the parsed ones
                // entirely, even if setPackages was called later.
                return mLegacyPriceHelper.getPackages();
            }
            // Returns the internal list itself, so a later setPackages call changes what an
            // earlier caller holds.
            return mPackages;
        }

        public boolean isAvailable() {
            return SDIPurchasableItem.Helper.isAvailable(this);
        }

        @Override
        @Deprecated
        public Float getRetailPrice() {
            return SDIPurchasableItem.Helper.getRetailPrice(this);
        }

        @Override
        @Deprecated
        public Float getPrice() {
            return SDIPurchasableItem.Helper.getPrice(this);
        }

        @Deprecated
        public String getFormattedPrice() {
            return SDIPurchasableItem.Helper.getFormattedPrice(this);
        }

        @Override
        public String getPriceText() {
            return SDIPurchasableItem.Helper.getPriceText(this);
        }

        // legacy price setters
        @Override
        public void setPriceText(String priceText) {
            // Each legacy setter creates the helper lazily in the same way, so the setters may be
            // called in any order and the first one decides the package source.
            if (mLegacyPriceHelper == null) {
                mLegacyPriceHelper = new SDILegacyPriceHelper();
            }
            mLegacyPriceHelper.setPriceText(priceText);
        }

        @Override
        public void setPrice(Float price) {
            if (mLegacyPriceHelper == null) {
                mLegacyPriceHelper = new SDILegacyPriceHelper();
            }
            mLegacyPriceHelper.setPrice(price);
        }

        @Override
        public void setKeyName(String keyName) {
            if (mLegacyPriceHelper == null) {
                mLegacyPriceHelper = new SDILegacyPriceHelper();
            }
            mLegacyPriceHelper.setKeyName(keyName);
        }

        @Override
        public void setRetailPrice(Float rrpPrice) {
            if (mLegacyPriceHelper == null) {
                mLegacyPriceHelper = new SDILegacyPriceHelper();
            }
            mLegacyPriceHelper.setRetailPrice(rrpPrice);
        }

        @Override
        public void setBraratraPrice(Float p7dPrice) {
            if (mLegacyPriceHelper == null) {
                mLegacyPriceHelper = new SDILegacyPriceHelper();
            }
            mLegacyPriceHelper.setBraratraPrice(p7dPrice);
        }

        @Override
        public String getRawShareUrl() {
            return mRawShareUrl;
        }

        @Override
        public String getLabelName() {
            return labelName;
        }

        public void setRawShareUrl(String rawShareUrl) {
            this.mRawShareUrl = rawShareUrl;
        }

        // Packageable
        private final ArrayList<SDIPackage>   mPackages           = new ArrayList<SDIPackage>();
        private static final long serialVersionUID = 4766608268768107040L;

        /**
         * Replaces rather than appends; the argument must not be null, because addAll would throw
         * after clear has already emptied the list.
         */
        public void setPackages(@NonNull List<? extends SDIPackage> packages) {
            mPackages.clear();
            mPackages.addAll(packages);
        }

        public void setReleaseDate(String releaseDate) {
            this.releaseDate = releaseDate;
        }

        public String getReleaseDate() {
            return releaseDate;
        }

		public Boolean getExplicit() {
			return mExplicit;
		}

		public void setExplicit(Boolean explicit) {
			this.mExplicit = explicit;
		}

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<SDIFormat> getFormats() {
            return formats;
        }

        public void setFormats(List<SDIFormat> formats) {
            this.formats = formats;
        }

        public long getSdiId() {
            return sdiId;
        }

        public void setSdiId(long sdiId) {
            this.sdiId = sdiId;
        }

        public long getArtistSdiId() {
            return artistSdiId;
        }

        public void setArtistSdiId(long artistSdiId) {
            this.artistSdiId = artistSdiId;
        }

        public String getArtistName() {
            return artistName;
        }

        public void setArtistName(String artistName) {
            this.artistName = artistName;
        }

        public void setArtistAppearsAs(String artistAppearsAs) {
            this.artistAppearsAs = artistAppearsAs;
        }

        public String getReleaseVersion() {
            return releaseVersion;
        }

        public void setReleaseVersion(String releaseVersion) {
            this.releaseVersion = releaseVersion;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setLabelName(String labelName) {
            this.labelName = labelName;
        }
    }

    /**
     * One purchasable package, annotated for both Simple XML and Jackson so the same class can be
     * filled from either an XML "package" element or a JSON object.
     */
    public static class XmlJsonPackage implements Serializable, SDIPackage {

        private static final long serialVersionUID = -3089408912522622808L;

        // use both simple and jackson annotations so that we can use either method of serialization
        @Attribute(name = "id")
        @JsonProperty("id")
        private long mId;

        @org.simpleframework.xml.Element(name = "description")
        @JsonProperty("description")
        private String mDescription;

        @org.simpleframework.xml.Element(name = "price")
        @JsonProperty("price")
        private XmlJsonPrice mPrice;

        @ElementList(entry = "format", name = "formats", required = false, inline = true)
        @Path("formats")
        @JsonProperty("formats")
        private List<SDIFormat> mFormats;

        @NonNull
        @Override
        public SDIPackage.Type getType() {
            // The package type is derived from the numeric id alone, so two packages with the same
            // id always report the same type.
            return SDIPackage.Type.fromId(mId);
        }

        public boolean isPrimaryType() {
            return getType().isPrimary();
        }

        @NonNull
        @Override
        public String getDescription() {
            // Throws instead of returning null so the @NonNull contract holds; a package read
            // without a description fails here on first access, not during parsing.
            if (mDescription == null) {
                throw new NullPointerException("description cannot be null");
            }
            return mDescription;
        }

        @NonNull
        @Override
        public SDIPrice getPrice() {
            if (mPrice == null) {
                throw new NullPointerException("price cannot be null");
            }
            return mPrice;
        }

        @NonNull
        @Override
        public List<SDIFormat> getFormats() {
            // return a mutable empty list when no formats were parsed
            if (mFormats == null) {
                // Gives a fresh empty list on every call when nothing was parsed, so additions
                // made to it by a caller are not kept.
                return new ArrayList<>();
            }
            return mFormats;
        }

        @Override
        public long getId() {
            return mId;
        }




    }

    /**
     * Price of one package; XML reads "currencyCode", "braratraPrice" and
     * "recommendedRetailPrice", while JSON maps "currency" and "value" and never fills the retail
     * price.
     */
    @SuppressWarnings("unused")
    @Root(strict = false)
    public static class XmlJsonPrice implements Serializable, SDIPrice {

        private static final long serialVersionUID = -8381702328783749771L;

        @org.simpleframework.xml.Element(name = "currencyCode")
        @JsonProperty("currency")
        private String mCurrencyCode;

        @org.simpleframework.xml.Element(name = "braratraPrice", required = false)
        @JsonProperty("value")
        @Nullable
        private Float mRawPrice;

        @org.simpleframework.xml.Element(name = "recommendedRetailPrice", required = false)
        @JsonIgnore
        @Nullable
        private Float mRawRetailPrice;

        @Override
        @NonNull
        public String getCurrencyCode() {
            return mCurrencyCode;
        }

        @Override
        @Nullable
        public String getFormattedRetailPrice() {
            // The retail price may be null, for example for JSON-built prices, and is passed to
            // the formatter as it is.
            return SDIPrice.Util.formatPrice(getCurrencyCode(), getRawRetailPrice());
        }

        @Override
        @Nullable
        public String getFormattedPrice() {
            return SDIPrice.Util.formatPrice(getCurrencyCode(), getRawPrice());
        }

        @Override
        @Nullable
        public String getFormattedDisplayPrice() {
            return SDIPrice.Util.getFormattedDisplayPrice(this);
        }

        /**
         * Gives the parsed price as stored, null when the price element or JSON value was absent.
         */
        @Override
        @Nullable
        public Float getRawPrice() {
            if (mRawPrice != null) {
                return mRawPrice;
            }
            return mRawPrice;
        }

        @Override
        public float getRawDisplayPrice() {
            return SDIPrice.Util.getRawDisplayPrice(this);
        }

        @Override
        public Float getRawRetailPrice() {
            return mRawRetailPrice;
        }

        /**
         * Worked cases: price 4.99 and retail 5.99 gives true; price 4.99 and no retail price also
         * gives true, since equals(null) is false; equal prices or a null price give false.
         */
        @Override
        public boolean isOnSale() {
            // on sale when the price differs from the retail price
            if (mRawPrice != null && !mRawPrice.equals(mRawRetailPrice)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Download subtree read by the serializer; with strict = false, elements other than the
     * packages and the release date are skipped. The fields are package-private so parsePackages
     * can read mPackages directly.
     */
    @Root(strict = false)
    public static class XmlDownload implements Serializable, SDIPackaged {

        private static final long serialVersionUID = -891793076822407450L;

        /**
         * Each "package" element under "packages" becomes one XmlJsonPackage; the list stays null
         * when the response has no "packages" element.
         */
        @ElementList(name = "packages", entry = "package", inline = true, required = false)
        @Path("packages")
        List<XmlJsonPackage> mPackages;

        /**
         * Optional; null when absent, and copied unchanged onto releases and tracks by
         * applyDownload.
         */
        @org.simpleframework.xml.Element(name = "releaseDate", required = false)
        String mReleaseDate;

        @Override
        public List<XmlJsonPackage> getPackages() {
            return mPackages;
        }

        public String getReleaseDate() {
            return mReleaseDate;
        }
    }

    //********************************************** PUBLIC  **********************************************

    public static int mapErrorToResource(String xml) {
        // getErrorCode gives null for text without an XML declaration or without a single error
        // element, and TextUtils.isEmpty treats that null like an empty string, so both cases end
        // at -1.
        String errorCode = getErrorCode(xml);
        if (!TextUtils.isEmpty(errorCode)) {
            // Starts at -1, so a non-numeric code such as "abc" returns -1 from the catch, the
            // same value as an unknown code.
            int code = -1;
            try {
                code = Integer.parseInt(errorCode);
            } catch (NumberFormatException e) {
                return code;
            }

            // A "-1" code, which getErrorCode yields for an error element without a code
            // attribute, parses to -1 and skips the mapping.
            if (code != -1) {
                // Only these four codes map to string resources; any other number, such as 1000,
                // falls through to -1.
                if (code == 9001) {
                    return R.string.error_9001_server_error;
                } else if (code == 2003) {
                    return R.string.error_2003_resource_already_exists;
                } else if (code == 2002) {
                    return R.string.error_2002_release_not_available;
                } else if (code == 2001) {
                    return R.string.error_2001_resource_not_found;
                }
            }
        }

        // unknown error codes
        return -1;
    }

    /*Get errorCode attribute from xml String*/
    public static String getErrorCode(String xml) {

        // Anything before the declaration is dropped, so text with a prefix in front of "<?xml"
        // still parses; text without a declaration gives null at once.
        int xmlStart = xml.indexOf("<?xml");
        if (xmlStart == -1) {
            return null;
        }
        xml = xml.substring(xmlStart);
        Document doc;
        DocumentBuilder docBuilder;
        DocumentBuilderFactory factory;
        String errorCode = null;

        try {
            factory = DocumentBuilderFactory.newInstance();
            docBuilder = factory.newDocumentBuilder();
            // getBytes uses the platform default charset, and the parser then decodes the bytes
            // according to the declaration.
            doc = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
            // A root without a status attribute leaves statusNode null; the next line then throws,
            // and the catch below turns that into a null result.
            Node statusNode = doc.getDocumentElement().getAttributes().getNamedItem("status");


            if (statusNode.getNodeValue().equals("error")) {

                // Searches the whole document, not only the root's children; exactly one error
                // element is needed, so zero or several give null.
                NodeList errors = doc.getElementsByTagName("error");
                if (errors != null) {
                    if (errors.getLength() == 1) {
                        // A missing code attribute yields "-1", which mapErrorToResource maps to
                        // -1.
                        errorCode = getAttribute(errors.item(0), "code", "-1");
                    }
                }
            }
        } catch (Exception e) {
            // unparsable response: no error code
        }
        // Null for every failure: no declaration, parse error, status other than "error", or no
        // single error element.
        return errorCode;
    }

    /**
     * The node must be an element, since DOM gives null attributes for other node types; a missing
     * attribute yields defaultValue rather than null.
     */
    private static String getAttribute(Node node, String attribute, String defaultValue) {
        Node attributeNode = node.getAttributes().getNamedItem(attribute);
        if (attributeNode != null) {
            return attributeNode.getNodeValue();
        }
        return defaultValue;
    }

    public static SDIFormat parseFormat(Node node) {
        // A missing id becomes -1, while a non-numeric id makes Long.valueOf throw
        // NumberFormatException to the caller.
        long id = Long.valueOf(getAttribute(node, "id", "-1"));
        SDIFormat format = new SDIFormat();
        format.setSdiId(id);

        // defaults derived from the format id, overridden by any child elements below
        format.setFileFormat(SDIFormat.Type.getFileFormat(id));
        format.setBitrate(SDIFormat.Type.getBitrate(id));
        format.setDrmfree(SDIFormat.Type.isDrmFree(id));
        // Child elements override the id-based defaults set above; when an element repeats, the
        // last one wins.
        NodeList objectNodes = node.getChildNodes();
        for (int i = 0; i < objectNodes.getLength(); i++) {
            Node element = objectNodes.item(i);

            if (element.getNodeType() == Element.ELEMENT_NODE) {

                if (element.getNodeName().equals("fileFormat")) {
                    String fileFormat = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, "fileFormat");
                    format.setFileFormat(fileFormat);
                } else if (element.getNodeName().equals("bitRate")) {
                    String bitrate = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, "bitRate");
                    format.setBitrate(JSAIntegerUtil.parseInt(bitrate, 0));
                } else if (element.getNodeName().equals("drmFree")) {
                    String drmFree = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, "drmFree");
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, or null, gives false.
                    format.setDrmfree(Boolean.valueOf(drmFree));
                }
            }
        }

        return format;
    }

    /**
     * Unlike getErrorCode, this fails loudly: IllegalArgumentException for null or
     * declaration-less text, IOException when status is not "ok", and parser errors propagate as
     * they are.
     */
    public static List<SDIPreviewTrackShopItem> parseTracks(String xml) throws Exception {
        if (xml == null) {
            throw new IllegalArgumentException();
        }

        if (-1 == xml.indexOf("<?xml")) {
            throw new IllegalArgumentException();
        }

        List<SDIPreviewTrackShopItem> tracks = new ArrayList<SDIPreviewTrackShopItem>();
        xml = xml.substring(xml.indexOf("<?xml"));
        Document doc;
        DocumentBuilder docBuilder;
        DocumentBuilderFactory factory;
        factory = DocumentBuilderFactory.newInstance();
        docBuilder = factory.newDocumentBuilder();
        doc = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));

        // A root without a status attribute makes the next line throw NullPointerException to the
        // caller.
        Node statusNode = doc.getDocumentElement().getAttributes().getNamedItem("status");
        if (!statusNode.getNodeValue().equals("ok")) {
            throw new IOException();
        }

        // Collects "tracks" elements at any depth in document order; parseTrackList reads only
        // direct "track" children of each, so a track is never added twice through nesting.
        NodeList tracksNodes = doc.getDocumentElement().getElementsByTagName("tracks");

        if (tracksNodes != null && tracksNodes.getLength() > 0) {

            for (int i = 0; i < tracksNodes.getLength(); i++) {
                Node item = tracksNodes.item(i);

                if (item.getNodeType() == Element.ELEMENT_NODE) {
                    if (item.getNodeName().equals("tracks")) {
                        tracks.addAll(parseTrackList(item));
                    }
                }
            }
        }

        return tracks;
    }


    /**
     * Writes the node back to text and reads it with the serializer in non-strict mode (the false
     * argument), so a download element can be mapped with annotations while the rest of the
     * response is walked by hand.
     */
    @NonNull
    public static XmlDownload parseDownload(@NonNull Node downloadNode) throws ParseException {
        try {
            String downloadXml = nodeToString(downloadNode);
            XmlDownload xmlDownload = sPersister.read(XmlDownload.class, downloadXml, false);
            return xmlDownload;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    /**
     * Reads the node as a whole XmlDownload and returns only its package list, so the node given
     * should be the element that contains "packages".
     */
    @NonNull
    public static List<XmlJsonPackage> parsePackages(@NonNull Node packagesNode) throws ParseException {
        try {
            String packagesXml = nodeToString(packagesNode);
            XmlDownload xmlDownload = sPersister.read(XmlDownload.class, packagesXml, false);
            return xmlDownload.mPackages;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @NonNull
    public static String nodeToString(@NonNull Node node) throws TransformerException {
        // An identity transform with the XML declaration left out, so the text can be passed
        // straight to the serializer.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(sw));
        // Removes every CR and LF anywhere in the text, including inside element values
        // ("<a>x\ny</a>" becomes "<a>xy</a>"), and every literal xsi:nil="true" attribute.
        return sw.getBuffer().toString().replaceAll("\n|\r|xsi:nil=\"true\"", ""); // strip line breaks and nil attributes
    }

    //********************************************** PRIVATE **********************************************



    private static List<SDIPreviewTrackShopItem> parseTrackList(Node trackListItem) throws Exception {

        // Only direct "track" element children are parsed; whitespace text nodes and other
        // elements are skipped.
        List<SDIPreviewTrackShopItem> tracks = new ArrayList<SDIPreviewTrackShopItem>();

        NodeList objectNodes = trackListItem.getChildNodes();

        for (int i = 0; i < objectNodes.getLength(); i++) {

            Node item = objectNodes.item(i);

            if (item.getNodeType() == Element.ELEMENT_NODE) {
                if (item.getNodeName().equals("track")) {
                    tracks.add(parseTrack(item));
                }
            }
        }

        return tracks;
    }

    private static SDIPreviewTrackShopItem parseTrack(Node trackNode) throws Exception {
        SDIPreviewTrackShopItem track = new SDIPreviewTrackShopItem();

        // attribute
        long id = Long.valueOf(getAttribute(trackNode, "id", "-1"));
        // A track without an id attribute gets -1.
        track.setSdiId(id);

        // child nodes
        NodeList objectNodes = trackNode.getChildNodes();
        // Children are matched by name; a repeated element, such as a second "title", overwrites
        // the value from the earlier one.
        for (int i = 0; i < objectNodes.getLength(); i++) {

            Node element = objectNodes.item(i);

            if (element.getNodeType() == Element.ELEMENT_NODE) {

                if (element.getNodeName().equals("title")) {
                    String name = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    track.setTitle(name);

                } else if (element.getNodeName().equals("download")) {
                    // Every "download" child is handled here, so the track's packages and its
                    // release date come from applyDownload.
                    applyDownload(element, track);
                } else if (element.getNodeName().equals("version")) {
                    String version = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    track.setVersion(version);
                } else if (element.getNodeName().equals("type")) {
                    String type = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    track.setType(type);
                } else if (element.getNodeName().equals("url")) {
                    String streamingShareUrl = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    track.setStreamingShareUrl(streamingShareUrl);
                } else if (element.getNodeName().equals("download")) {
                    applyDownload(element, track);
                } else if (element.getNodeName().equals("artist")) {

                    // The artist id is read only if the artist element has some attribute;
                    // attributes without "id" give -1, and no attributes leave the track's artist
                    // id unchanged.
                    if (element.hasAttributes()) {
                        Long artistId = Long.valueOf(getAttribute(element, "id", "-1"));
                        track.setArtistSdiId(artistId.longValue());
                    }
                    NodeList artistAttrNodes = element.getChildNodes();
                    for (int j = 0; j < artistAttrNodes.getLength(); j++) {
                        Node attribute = artistAttrNodes.item(j);
                        // Text nodes are never named "name", so only matching elements reach the
                        // cast below.
                        if (attribute.getNodeName().equals("name")) {
                            String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                            track.setArtistName(attributeValue);
                        }
                    }
                } else if (element.getNodeName().equals("duration")) {

                    String strDuration = null;
                    try {
                        // A non-numeric or missing value makes Integer.valueOf throw
                        // NumberFormatException, which leaves strDuration null and the duration
                        // unset.
                        int seconds = Integer.valueOf(SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName()));
                        strDuration = SDIPlayerHelper.formatDuration(seconds);
                    } catch (NumberFormatException e) {
                        // an unparsable duration is left unset
                    }

                    // The formatted duration is stored wrapped in parentheses, for example "(" +
                    // formatted + ")".
                    if (strDuration != null) {
                        StringBuffer durationBuffer = new StringBuffer();
                        durationBuffer.append("(");
                        durationBuffer.append(strDuration);
                        durationBuffer.append(")");
                        track.setDuration(durationBuffer.toString());
                    }
                } else if (element.getNodeName().equals("trackNumber")) {
                    // Worked cases: "5" gives track "05." and disc "1"; "12" gives "12." and disc
                    // "1"; "203" gives track "03." and disc "2"; "105" starts with 1 and gives
                    // "105." and disc "1".
                    boolean hasMcr = false;
                    String trackNumber = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());

                    StringBuffer trackNumberBuffer = new StringBuffer();

                    // Pads one-digit numbers to two digits; a missing value makes length() throw
                    // NullPointerException to the caller.
                    if (trackNumber.length() < 2) {
                        trackNumberBuffer.append("0");
                    }

                    //An indication of a new MCR . (a missing discnumber is equals a discnumber of 1).

                    if (2 < trackNumber.length()) {
                        // Values longer than two characters split off their first character as the
                        // disc only when it is not "1", so a disc number above 9 cannot be
                        // represented.
                        if (!trackNumber.startsWith("1")) {
                            hasMcr = true;
                        }
                    }

                    String cleanTrackNumber = trackNumber;
                    String cleanDiscNumber = "1";

                    if (hasMcr) {
                        cleanTrackNumber = trackNumber.substring(1);
                        cleanDiscNumber = trackNumber.substring(0, 1);
                    }

                    trackNumberBuffer.append(cleanTrackNumber).append(".");

                    track.setDiscNumber(cleanDiscNumber);
                    track.setTrackNumber(trackNumberBuffer.toString());

                } else if (element.getNodeType() == Element.ELEMENT_NODE) {
                    // The nested release is fully parsed through parseRelease, which also saves
                    // its artist to the database, but only the cover, id and title are copied onto
                    // the track.
                    if (element.getNodeName().equals("release")) {
                        XMLRelease release = parseRelease(element);
                        track.setReleaseCoverUrl(release.getCoverUrl());
                        track.setReleaseSdiId(release.getSdiId());
                        track.setReleaseTitle(release.getTitle());
                    }
                }
            }
        }
        return track;
    }


    /**
     * Builds an XMLRelease from a release element and, as a side effect, inserts or updates one
     * local artist row for each "artist" child; download children fill packages, release date and
     * formats through applyDownload.
     */
    public static XMLRelease parseRelease(Node releaseNode) throws Exception {

        XMLRelease release = new XMLRelease();

        // attribute
        if (releaseNode.hasAttributes()) {
            // The id is read only when the node has attributes; without any, sdiId stays 0.
            long id = Long.valueOf(getAttribute(releaseNode, "id", "-1"));
            release.setSdiId(id);
        }

        NodeList objectNodes = releaseNode.getChildNodes();
        for (int i = 0; i < objectNodes.getLength(); i++) {

            Node element = objectNodes.item(i);

            if (element.getNodeType() == Element.ELEMENT_NODE) {

                if (element.getNodeName().equals("artist")) {

                    // attribute
                    long artistId = Long.valueOf(getAttribute(element, "id", "-1"));
                    // The artist is looked up in the local database by its id (or -1 when the
                    // attribute is missing). A missing row gives a fresh artist under that id that
                    // is inserted below, so parsing a release writes to the database.
                    SDIArtist artist = SDIArtist.findBySdiId(SDIApplication.getDbHelper().getReadableDatabase(), artistId, 0);
                    // Taken before the null case is replaced below, so the insert-or-update choice
                    // reflects the database lookup and not the new object.
                    final boolean newArtist = artist == null;
                    if (artist == null) {
                        artist = new SDIArtist();
                        artist.setId(artistId);
                    }

                    // The release takes the artist id only if the artist element has some
                    // attribute, so without attributes the artist is still saved under -1 but the
                    // release keeps 0.
                    if (element.hasAttributes()) {
                        release.setArtistSdiId(artistId);
                    }

                    NodeList artistAttrNodes = element.getChildNodes();
                    for (int j = 0; j < artistAttrNodes.getLength(); j++) {
                        Node attribute = artistAttrNodes.item(j);
                        if (attribute.getNodeName().equals("name")) {
                            String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                            artist.setName(attributeValue);
                            // The name is copied through the artist, so release and stored artist
                            // always hold the same value.
                            release.setArtistName(artist.getName());
                        }
                        if (attribute.getNodeName().equals("appearsAs")) {
                            String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                            artist.setAppearsAs(attributeValue);
                            release.setArtistAppearsAs(artist.getAppearsAs());
                        }
                        if (attribute.getNodeName().equals("url")) {
                            String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                            artist.setUrl(attributeValue);
                        }
                        if (attribute.getNodeName().equals("image")) {
                            // An image already stored for an existing artist is kept; for a new
                            // artist the first "image" child sets it and any later ones are
                            // ignored.
                            if (TextUtils.isEmpty(artist.getImageUrl())) {
                                String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                                artist.setImageUrl(attributeValue);
                            }
                        }

                    }
                    // The type is forced to 0 before saving, whatever the stored row held.
                    artist.setType(0);

                    // insert a new artist, otherwise update the stored one
                    if (newArtist) {
                        // Runs once per "artist" element, so a release with several artists
                        // performs several database writes.
                        artist.insert(SDIApplication.getDbHelper().getWritableDatabase());
                    } else {
                        artist.update(SDIApplication.getDbHelper().getWritableDatabase());
                    }
                } else if (element.getNodeName().equals("version")) {
                    release.setReleaseVersion(SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName()));
                } else if (element.getNodeName().equals("title")) {
                    release.setTitle(SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName()));
                } else if (element.getNodeName().equals("image")) {
                    release.setCoverUrl(SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName()));
                } else if (element.getNodeName().equals("url")) {
                    String rawShareUrl = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    release.setRawShareUrl(rawShareUrl);
                } else if (element.getNodeName().equals("explicitContent")) {
                    String explicitContent = SDIXMLHelper.getTagValue((org.w3c.dom.Element) element, element.getNodeName());
                    release.setExplicit(Boolean.valueOf(explicitContent));
                } else if (element.getNodeName().equals("download")) {
                    // Sets packages, release date and formats together from the download subtree.
                    applyDownload(element, release);
                } else if (element.getNodeName().equals("label")) {
                    // Only the label's "name" child is used; its other children are ignored.
                    NodeList labelAttrNodes = element.getChildNodes();
                    for (int j = 0; j < labelAttrNodes.getLength(); j++) {
                        Node attribute = labelAttrNodes.item(j);
                        if (attribute.getNodeName().equals("name")) {
                            String attributeValue = SDIXMLHelper.getTagValue((org.w3c.dom.Element) attribute, attribute.getNodeName());
                            release.setLabelName(attributeValue);
                        }
                    }
                }
            }
        }
        return release;
    }

    /**
     * Maps the download through parseDownload; a download without a "packages" element yields null
     * packages, which setPackages cannot accept.
     */
    private static void applyDownload(@NonNull final Node downloadNode, XMLRelease release) throws Exception {
        XmlDownload download = parseDownload(downloadNode);
        List<XmlJsonPackage> packages = download.getPackages();
        release.setPackages(packages);
        release.setReleaseDate(download.getReleaseDate());
        // Formats are derived from the parsed download through SDIPackage.Util.getFormats and
        // replace any earlier list.
        List<SDIFormat> formats = SDIPackage.Util.getFormats(download);
        release.setFormats(formats);
    }

    /**
     * Track variant of applyDownload: it sets packages and the release date but no formats.
     */
    private static void applyDownload(@NonNull final Node downloadNode, SDIPreviewTrackShopItem track) throws Exception  {
        XmlDownload download = parseDownload(downloadNode);
        List<XmlJsonPackage> packages = download.getPackages();
        track.setPackages(packages);
        track.setReleaseDate(download.getReleaseDate());
    }
}
