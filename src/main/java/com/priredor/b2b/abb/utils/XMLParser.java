/*
 * Fetches XML feeds over HTTP and parses them with a pull parser into a reply list, an article
 * index, a volume list or a notice popup, then hands each result to an OnParse callback. Each
 * get*Data method wraps its parsing in a Tasks object and runs it through XMLParseTask.
 * onParseStart fires on the calling thread, inBackground opens the URL and walks the events on a
 * worker thread, and onPost passes the result to the matching callback on the UI thread. Results,
 * url and sTag are instance fields that each run reassigns, so overlapping runs of the same kind
 * share them. When an exception is caught, it is printed and the partly filled result is still
 * delivered.
 */
package com.priredor.b2b.abb.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.beans.Index;
import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.beans.Reply;
import com.priredor.b2b.abb.beans.Update;
import com.priredor.b2b.abb.beans.Volume;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	
	/**
	 * url and sTag are overwritten by every parse this instance runs, including parses running at
	 * the same time.
	 */
	private OnParse onParse;
	private URL url;
	private String sTag;
	/**
	 * Result holders that the onPost callbacks read; each is replaced with a fresh object when its
	 * own parse starts.
	 */
	protected Index indexData;
	protected ArrayList<Volume> volumeData;
	private NoticePopup mNoticePopup;
	
	/**
	 * onParseStart is called before every parse. Exactly one completion method then runs, matching
	 * the get*Data call, even after a network or XML error, so its argument may be empty or partly
	 * filled.
	 */
	public interface OnParse {
		public void onParseStart();
		public void onVolumeParseCompleted(ArrayList<Volume> volumeData);
		public void onIndexParseCompleted(Index indexData);
		
		// 공지사항 팝업
		public void onNoticePopupParseCompleted(NoticePopup noticePopup);

		public void onReplyParseCompleted(
				ArrayList<Reply> replyData);
	}
	
	public XMLParser(Context context, OnParse onParse) {
		this.onParse = onParse;
	}
	
	/**
	 * Holds the replies from the latest getReplyData run; it is reassigned at the start of each
	 * run.
	 */
	protected ArrayList<Reply> replyData;
	public void getReplyData(final String replyUrl) {
		Tasks parseTask = new Tasks() {
			
			@Override
			public void onPost() {
				onParse.onReplyParseCompleted(replyData);
			}
			
			@Override
			public void inBackground() {
				// A fresh list each run, so the callback gets only this feed's replies.
				replyData = new ArrayList<Reply>();
				try {
					url = new URL(replyUrl);
					
					XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
					xppf.setNamespaceAware(true);
					
					XmlPullParser xpp = xppf.newPullParser();
					InputStream is = url.openStream();
					// A null encoding lets the parser work out the encoding from the stream
					// itself.
					xpp.setInput(is, null);
					
					int eventType = xpp.getEventType();
					
					Reply reply = null;
					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						} else if(eventType == XmlPullParser.START_TAG) {
							sTag = xpp.getName();
							// Each <list> element starts a new Reply, which is added at its
							// closing tag. A child tag before any <list> meets a null reply and
							// throws NullPointerException, which the last catch takes, ending the
							// parse with the replies gathered so far.
							if(sTag.equals("list")) {
								reply = new Reply();
							} else if(sTag.equals("no")) {
								// A non-numeric "no" throws NumberFormatException, which the
								// generic catch takes, so the remaining replies are not read.
								reply.setNo(Integer.parseInt(xpp.nextText()));
							} else if(sTag.equals("contents")) {
								reply.setContents(xpp.nextText());
							} else if(sTag.equals("regdate_pad")) {
								reply.setRegdatePad(xpp.nextText());
							} else if(sTag.equals("regdate_phone")) {
								reply.setRegdatePhone(xpp.nextText());
							}
						} else if(eventType == XmlPullParser.END_TAG) {
							sTag = xpp.getName();
							if(sTag.equals("list")) {
								// Matching goes by closing tag name only, so a nested element also
								// named "list" would add the same Reply twice.
								replyData.add(reply);
							}
						}
						eventType = xpp.next();
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// The callback runs through XMLParseTask, so this must be called on the UI thread, as
		// AsyncTask.execute requires.
		new XMLParseTask().execute(parseTask);
	}
	
	public void getIndexData(final String indexUrl) {
		// 백그라운드에서 파싱한 뒤 callback을 통해 결과를 반환한다.
		Tasks parseTask = new Tasks() {
			
			@Override
			public void onPost() {
				onParse.onIndexParseCompleted(indexData);
			}
			
			@Override
			public void inBackground() {
				indexData = new Index();
				Article article = null;
				
				try {
					url = new URL(indexUrl);
					
					XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
					xppf.setNamespaceAware(true);
					
					XmlPullParser xpp = xppf.newPullParser();
					InputStream is = url.openStream();
					xpp.setInput(is, null);
					
					int eventType = xpp.getEventType();
					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						} else if(eventType == XmlPullParser.START_TAG) {
							sTag = xpp.getName();
							// Cover images and the video icon are set on the index wherever they
							// appear, inside or outside an article; a later occurrence overwrites
							// an earlier one.
							if(sTag.equals("title_img_vertical")) { // 커버 이미지(세로)
								indexData.setTitleImgVertical(xpp.nextText());
							} else if(sTag.equals("title_img_horizontal")) { // 커버 이미지(가로)
								indexData.setTitleImgHorizontal(xpp.nextText());
							} else if(sTag.equals("video_icon")) { // 동영상 Icon
								indexData.setVideoIcon(xpp.nextText());
							} else if(sTag.equals("article")) {
								// As with replies, article fields that come before the first
								// <article> hit a null article and end the parse through the
								// generic catch.
								article = new Article();
							} else if(sTag.equals("articleid")) {
								article.setArticleId(Integer.parseInt(xpp.nextText()));
							} else if(sTag.equals("title")) {
								article.setTitle(xpp.nextText());
							} else if(sTag.equals("sub_title")) {
								article.setSubTitle(xpp.nextText());
							} else if(sTag.equals("img")) {
								article.setImg(xpp.nextText());
							} else if(sTag.equals("html")) {
								article.setHtml(xpp.nextText());
							} else if(sTag.equals("video")) {
								article.setVideo(xpp.nextText());
							} else if(sTag.equals("page_img")) {
								article.setPageImg(xpp.nextText());
							} else if(sTag.equals("title_bgcolor")) {
								article.setTitleBgcolor(xpp.nextText());
							} else if(sTag.equals("index_display")) {
								article.setIndexDisplay(xpp.nextText());
							} else if(sTag.equals("page_no")) {
								// An empty page_no is skipped and leaves the article's page number
								// unset. A non-numeric one throws and ends the parse.
								String pageStr = xpp.nextText();
								if(!pageStr.equals("")) {
									article.setPageNo(Integer.parseInt(pageStr));
								}
							}
							
						} else if(eventType == XmlPullParser.END_TAG) {
							sTag = xpp.getName();
							if(sTag.equals("article")) {
								indexData.addArticle(article);
							}
						}
						
						eventType = xpp.next();
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		new XMLParseTask().execute(parseTask);
	}
	
	public void getVolumeData(final String infoUrl) {
		Tasks parseTask = new Tasks() {
			
			@Override
			public void onPost() {
				onParse.onVolumeParseCompleted(volumeData);
			}
			
			@Override
			public void inBackground() {
				// A fresh list each run, so the callback gets only this feed's volumes.
				volumeData = new ArrayList<Volume>();
				
				try {
					url = new URL(infoUrl);
					
					XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
					xppf.setNamespaceAware(true);
					XmlPullParser xpp = xppf.newPullParser();
					InputStream is = url.openStream();
					xpp.setInput(is, null);
					
					int eventType = xpp.getEventType();
					// Starts with a placeholder so tags before the first <volume> do not fail;
					// that placeholder is discarded when <volume> opens, and it is never added.
					Volume volume = new Volume();
					Update update = new Update(); // 업데이트 태그
					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						} else if(eventType == XmlPullParser.START_TAG) {
							sTag = xpp.getName();
							// This is checked on its own, not in the else-if chain below. The
							// trimmed text goes into the static Update.update, which
							// ViewControl.checkCoverUpdate compares with the stored value.
							if(sTag.equals("update")) {
								Update.update = (xpp.nextText()).trim(); // 업데이트 값
							}
							if(sTag.equals("volume")) {
								volume = new Volume();
							} else if(sTag.equals("volumeid")) {
								// An empty or non-numeric id leaves the id at 0 and the rest of the
								// feed is still read.
								try {
									volume.setVolumeId(Integer.parseInt(xpp.nextText()));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							} else if(sTag.equals("title")) {
								volume.setTitle((xpp.nextText()).trim());
							} else if(sTag.equals("sub_title")) {
								volume.setSubTitle((xpp.nextText()).trim());
							} else if(sTag.equals("directory_phone")) {
								volume.setDirectoryPhone(xpp.nextText());
							} else if(sTag.equals("filename_phone")) {
								volume.setFilenamePhone(xpp.nextText());
							} else if(sTag.equals("filesize_phone")) {
								volume.setFilesizePhone(xpp.nextText());
							} else if(sTag.equals("directory_pad")) {
								volume.setDirectoryPad(xpp.nextText());
							} else if(sTag.equals("filename_pad")) {
								volume.setFilenamePad(xpp.nextText());
							} else if(sTag.equals("filesize_pad")) {
								volume.setFilesizePad(xpp.nextText());
							} else if(sTag.equals("pad_img_big")) {
								volume.setPadImgBig(xpp.nextText());
							} else if(sTag.equals("pad_img_small")) {
								volume.setPadImgSmall(xpp.nextText());
							} else if(sTag.equals("phone_img_big")) {
								volume.setPhoneImgBig(xpp.nextText());
							} else if(sTag.equals("phone_img_small")) {
								volume.setPhoneImgSmall(xpp.nextText());
							} else if(sTag.equals("title_bgcolor")) {
								volume.setTitleBgcolor(xpp.nextText());
							} else if(sTag.equals("pubdate")) {
								volume.setPubdate(xpp.nextText());
							}
						} else if(eventType == XmlPullParser.END_TAG) {
							sTag = xpp.getName();
							if(sTag.equals("volume")) {
								// A volume is marked downloaded when FileControl.isContentExists
								// returns true for it; otherwise the flag is left as the Volume
								// was built.
								if(FileControl.isContentExists(volume)) {
									volume.setDownloaded(true);
								}
								volumeData.add(volume);
							}
						}
						eventType = xpp.next();
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		new XMLParseTask().execute(parseTask);
	}
	
	// 공지사항 PopUp
	public void getNoticePopupData(final String infoUrl) {
		MLog.i("getNoticePopupData("+infoUrl+")");
		Tasks parseTask = new Tasks() {
			
			@Override
			public void onPost() {
				MLog.i("onPost()");
				onParse.onNoticePopupParseCompleted(mNoticePopup);
			}
			
			@Override
			public void inBackground() {
				MLog.i("task inBackground()");
				// A single notice object per run; if a tag repeats, the later value overwrites the
				// earlier one.
				mNoticePopup = new NoticePopup();
				
				try {
					url = new URL(infoUrl);
					
					XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
					xppf.setNamespaceAware(true);
					XmlPullParser xpp = xppf.newPullParser();
					InputStream is = url.openStream();
					xpp.setInput(is, null);
					
					int eventType = xpp.getEventType();
					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_DOCUMENT || eventType == XmlPullParser.END_DOCUMENT) {
						} else if(eventType == XmlPullParser.START_TAG) {
							sTag = xpp.getName();
							if(sTag.equals("idx")) {
								mNoticePopup.setIdx(xpp.nextText());
							} else if(sTag.equals("volumeid")) {
								// An empty or non-numeric id leaves the id at 0 and the rest of the
								// notice is still read.
								try {
									mNoticePopup.setVolume_id(Integer.parseInt(xpp.nextText()));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							} else if(sTag.equals("directory_phone")) {
								mNoticePopup.setDirectory_phone(xpp.nextText());
							} else if(sTag.equals("filename_phone")) {
								// Only filename_phone and directory_pad are trimmed; the other
								// text values are stored as read.
								mNoticePopup.setFilename_phone((xpp.nextText()).trim());
							} else if(sTag.equals("directory_pad")) {
								mNoticePopup.setDirectory_pad((xpp.nextText()).trim());
							} else if(sTag.equals("filename_pad")) {
								mNoticePopup.setFilename_pad(xpp.nextText());
							} else if(sTag.equals("content")) {
								mNoticePopup.setContent(xpp.nextText());
							} else if(sTag.equals("linkname")) {
								mNoticePopup.setLinkname(xpp.nextText());
							} else if(sTag.equals("url_phone")) {
								mNoticePopup.setUrl_phone(xpp.nextText());
							} else if(sTag.equals("url_pad")) {
								mNoticePopup.setUrl_pad(xpp.nextText());
							}
						} else if(eventType == XmlPullParser.END_TAG) {
							// End tags only update sTag; no object is closed off, because the
							// whole feed fills one notice.
							sTag = xpp.getName();						
						}
						eventType = xpp.next();
					}
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		new XMLParseTask().execute(parseTask);
	}	
	
	/**
	 * Runs one Tasks object: onParseStart first, then inBackground on a worker thread, then onPost
	 * on the UI thread. Only params[0] is used.
	 */
	private class XMLParseTask extends AsyncTask<Tasks, Void, Tasks> {
		
		@Override
		protected void onPreExecute() {
			onParse.onParseStart();
			super.onPreExecute();
		}
		
		@Override
		protected Tasks doInBackground(Tasks... params) {
			// The same object is returned so that onPostExecute can call its onPost, which reads
			// the result field that inBackground filled.
			params[0].inBackground();
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Tasks result) {
			result.onPost();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * inBackground fills a result field off the UI thread; onPost is called afterwards on the UI
	 * thread to deliver it.
	 */
	interface Tasks {
		public void inBackground();
		public void onPost();
	}
}
