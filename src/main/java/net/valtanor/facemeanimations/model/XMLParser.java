/*
 * A SAX handler that turns the catalogue XML into Animation and AnimationsPack objects.
 * startElement opens a builder for each animation or package element and reads its attributes, and
 * characters gathers text. endElement hands the text of face, mp4 and png elements to the open
 * animation builder, and builds the finished object when an animation or package closes. An
 * animation nested in a package goes into the flat animation list and also into that pack. Storage
 * reads the two lists after parse returns.
 */
package net.valtanor.facemeanimations.model;

import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class XMLParser extends DefaultHandler {

	private List<Animation> animations = new LinkedList<Animation>();
	private List<AnimationsPack> animationsPacks = new LinkedList<AnimationsPack>();
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		tagValue = null;
	}
	
	private Animation.AnimationBuilder currentAnimationBuilder;//current animation builder
	private AnimationsPack.AnimationsPackBuilder currentPackBuilder;
	/**
	 * Text of the element being read; set to "" on every start tag and to null on every end tag.
	 */
	private String tagValue;
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("animation")) {
			currentAnimationBuilder = new Animation.AnimationBuilder();
			currentAnimationBuilder.setId(ParseUtils.objToStr(attributes.getValue("id")));
			currentAnimationBuilder.setPrice(ParseUtils.objToInt(attributes.getValue("cost")));
			currentAnimationBuilder.setSortId(ParseUtils.objToInt(attributes.getValue("sort")));
			currentAnimationBuilder.setIsNew(ParseUtils.objToBoolean(attributes.getValue("new")));
			currentAnimationBuilder.setYoutubeLink(ParseUtils.objToStr(attributes.getValue("youtubeLink")));
			//iterating through all attributes assuming language prefix for names
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				if (attrName.startsWith("name-")) {
					// The language code is what follows the five-character prefix, e.g. name-en
					// gives en and name-pt gives pt.
					String langCode = attrName.substring(5);
					currentAnimationBuilder.addTitle(langCode, ParseUtils.objToStr(attributes.getValue(i)));
				}
			}
		} else if (localName.equalsIgnoreCase("package")) {
			currentPackBuilder = new AnimationsPack.AnimationsPackBuilder();
			currentPackBuilder.setId(ParseUtils.objToStr(attributes.getValue("id")));
			currentPackBuilder.setPrice(ParseUtils.objToInt(attributes.getValue("cost")));
			currentPackBuilder.setSortId(ParseUtils.objToInt(attributes.getValue("sort")));
			currentPackBuilder.setIsNew(ParseUtils.objToBoolean(attributes.getValue("new")));
			currentPackBuilder.setPreviewImageURL(ParseUtils.objToStr(attributes.getValue("preview")));
			//iterating through all attributes assuming language prefix for names
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				if (attrName.startsWith("name-")) {
					String langCode = attrName.substring(5);
					currentPackBuilder.addTitle(langCode, ParseUtils.objToStr(attributes.getValue(i)));
				}
			}
		}
		// Starts the new element's text empty so the characters calls can build it up from
		// nothing.
		tagValue = "";//empty because we'll gather it in characters method
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node across several calls, so the pieces are appended; start and
		// length pick the valid part of ch.
		tagValue += new String(ch).substring(start, start + length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("animation")) {
			try {
				// build may throw IllegalStateException; that animation is then logged and
				// dropped, and the rest of the document still parses.
				Animation anim = currentAnimationBuilder.build();
				animations.add(anim);
				if (currentPackBuilder != null) {
					// Only animations nested inside an open package element join a pack; top-level
					// ones go only into the flat list.
					currentPackBuilder.addAnimation(anim);
				}
			} catch (IllegalStateException e) {
				Log.e("Couldn't complete animation " + e.getMessage());
			} finally {
				// Cleared either way so the next animation element starts a fresh builder.
				currentAnimationBuilder = null;
			}
		} else if (localName.equalsIgnoreCase("package")) {
			try {
				AnimationsPack pack = currentPackBuilder.build();
				animationsPacks.add(pack);
			} catch (IllegalStateException e) {
				Log.e("Couldn't complete animations pack " + e.getMessage());
			} finally {
				currentPackBuilder = null;
			}
		} else if (localName.equalsIgnoreCase("face")) {
			currentAnimationBuilder.setCoordsFileURL(tagValue);
		} else if (localName.equalsIgnoreCase("mp4")) {
			currentAnimationBuilder.setVideoFileURL(tagValue);
		} else if (localName.equalsIgnoreCase("png")) {
			currentAnimationBuilder.setPreviewImageURL(tagValue);
		}
		tagValue = null;
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void error(SAXParseException e) throws SAXException {
		// DefaultHandler ignores recoverable errors, so these are only logged and parsing goes on.
		super.error(e);
		Log.e("Error while parsing data xml: " + e);
	}
	
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
		Log.e("Fatal error while parsing data xml: " + e);
	}
	
	@Override
	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
		Log.w("Data XML parsing warning: " + e);
	}
	
	public List<Animation> getAnimations() {
		return animations;
	}
	
	public List<AnimationsPack> getAnimationsPacks() {
		return animationsPacks;
	}
}
