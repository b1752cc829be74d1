/*
 * Returns each script as a fixed string, so the class holds no state. Scripts that install
 * listeners first set a window flag, so injecting them again on the same page does nothing. The
 * photo and story scripts rescan the page every time they run. PHOTO_SOURCE and LARGEST_PHOTO are
 * fragments spliced into several scripts, and LARGEST_PHOTO depends on the list, src, area and
 * source variables that the host script declares around it.
 */
package webscripts;

/**
 * Builds the javascript: URLs that the message screens inject into their WebView. Each script is
 * a self-invoking function that catches its own errors, so a missing element never throws. The
 * page reports back through alert() messages such as "FacebookSwipeScript: BottomArrived", which
 * the screens' onJsAlert parse. The scripts hold no '%' and no JS comments, because a
 * javascript: URL is percent-decoded and runs as one line.
 */
public class JsScripts {

    /**
     * JS: source(el), the address an img or a background-image element shows.
     */
    private static final String PHOTO_SOURCE = "var source=function(el){"
            + "if(el.tagName==='IMG'){return el.currentSrc||el.src||'';}"
            + "var match=(window.getComputedStyle(el).backgroundImage||'')"
            + ".match(/url\\([\"']?(.*?)[\"']?\\)/);"
            + "return match?match[1]:'';"
            + "};";

    /**
     * JS: sets src to the source of the largest element of list, counting area from 0.
     */
    private static final String LARGEST_PHOTO = "for(var i=0;i<list.length;i++){"
            + "var rect=list[i].getBoundingClientRect();"
            + "var s=source(list[i]);"
            + "if(s&&rect.width*rect.height>area){area=rect.width*rect.height;src=s;}"
            + "}";

    public JsScripts() {
    }

    /**
     * Adds one style element (once, id appPageStyle) that hides the site's app-install banners
     * and "open in app" bars.
     */
    public String getPageStyleScript() {
        // On a second injection the style is found by its id and the script returns, so repeated
        // loads never stack duplicate rules. The CSS sits inside a single-quoted JS string, which
        // is why its attribute selectors use escaped double quotes. !important lets these rules
        // win over the site's own inline styles.
        return "javascript:(function(){try{"
                + "if(document.getElementById('appPageStyle')){return;}"
                + "var style=document.createElement('style');"
                + "style.id='appPageStyle';"
                + "style.textContent='"
                + "[id*=\"app_install\"],[class*=\"app_install\"],"
                + "[data-sigil*=\"app_install\"],[data-sigil*=\"app-install\"],"
                + "[id*=\"open_in_app\"],[class*=\"open_in_app\"],[data-sigil*=\"open_in_app\"],"
                + "a[href^=\"intent:\"],a[href^=\"market:\"],a[href*=\"play.google.com/store/apps\"]"
                + "{display:none !important;}';"
                + "(document.head||document.documentElement).appendChild(style);"
                + "}catch(e){}})();";
    }

    /**
     * Installs (once) a tap listener that reports a tapped video as "MiniVideo: src". A video
     * with an http source is paused and the tap is kept from the site, since the app plays it.
     */
    public String getPageHelperScript() {
        // The listener is registered in the capture phase (the final true), so it runs before the
        // site's handlers and stopPropagation can keep the tap from them. Starting at the tapped
        // node, it checks up to four levels, the target and three ancestors, each either as a
        // video or as a container holding one. A source that does not start with http, such as a
        // blob: URL, is still reported, but the tap then reaches the site as usual.
        return "javascript:(function(){try{"
                + "if(window.appPageHelper){return;}"
                + "window.appPageHelper=true;"
                + "document.addEventListener('click',function(ev){try{"
                + "var node=ev.target,video=null;"
                + "for(var depth=0;node&&node.nodeType===1&&!video&&depth<4;depth++){"
                + "video=node.tagName==='VIDEO'?node:node.querySelector('video');"
                + "node=node.parentNode;"
                + "}"
                + "if(!video){return;}"
                + "var src=video.currentSrc||video.src||'';"
                + "if(!src){var source=video.querySelector('source');src=source?source.src:'';}"
                + "if(!src){return;}"
                + "if(src.indexOf('http')===0){ev.preventDefault();ev.stopPropagation();video.pause();}"
                + "alert('MiniVideo: '+src);"
                + "}catch(e){}},true);"
                + "}catch(e){}})();";
    }

    /**
     * Installs (once) a tap listener that reports a tapped file input's accept type as
     * "KitKatUpload: type".
     */
    public String getKitKatScript() {
        return "javascript:(function(){try{"
                + "if(window.appKitKatScript){return;}"
                + "window.appKitKatScript=true;"
                + "document.addEventListener('click',function(ev){try{"
                + "var input=ev.target;"
                + "if(input&&input.tagName==='INPUT'&&input.type==='file'){"
                + "alert('KitKatUpload: '+(input.accept||'*/*'));"
                + "}"
                + "}catch(e){}},true);"
                + "}catch(e){}})();";
    }

    /**
     * Installs (once) the conversation listeners. They report "FacebookSwipeScript: ScrollingTop"
     * when the page scrolls up, "FacebookSwipeScript: BottomArrived" when it reaches its end, and
     * "FacebookSwipeScript: LoadOldMessages" when the older-messages link is tapped. Scroll
     * states are reported only when they change.
     */
    public String getMessagesScript() {
        // BottomArrived fires within 20 pixels of the end: with a 2000-pixel page and an 800-pixel
        // window, that is from scrollY 1180 on. Scrolling down above that point reports nothing
        // and leaves last unchanged. So one ScrollingTop after a BottomArrived gets through, but a
        // second one in a row does not. Every tap on the older-messages link is reported and sets
        // last to LoadOldMessages, so the next scroll state is always reported afresh. The link is
        // found by walking from the tap target up through all its ancestors.
        return "javascript:(function(){try{"
                + "if(window.appMessagesScript){return;}"
                + "window.appMessagesScript=true;"
                + "var last='';"
                + "var lastY=window.pageYOffset;"
                + "var report=function(state){"
                + "if(state!==last){last=state;alert('FacebookSwipeScript: '+state);}"
                + "};"
                + "window.addEventListener('scroll',function(){try{"
                + "var y=window.pageYOffset;"
                + "var height=Math.max(document.documentElement.scrollHeight,"
                + "document.body?document.body.scrollHeight:0);"
                + "if(y+window.innerHeight>=height-20){report('BottomArrived');}"
                + "else if(y<lastY){report('ScrollingTop');}"
                + "lastY=y;"
                + "}catch(e){}});"
                + "document.addEventListener('click',function(ev){try{"
                + "for(var node=ev.target;node&&node.nodeType===1;node=node.parentNode){"
                + "var href=node.tagName==='A'?(node.getAttribute('href')||''):'';"
                + "if(node.id==='see_older'||(href.indexOf('/messages/read/')>=0"
                + "&&(href.indexOf('last_message_timestamp')>=0||href.indexOf('start=')>=0))){"
                + "last='LoadOldMessages';"
                + "alert('FacebookSwipeScript: LoadOldMessages');"
                + "return;"
                + "}"
                + "}"
                + "}catch(e){}},true);"
                + "}catch(e){}})();";
    }

    /**
     * Reports the largest picture on the page as "FacebookSinglePhoto: url("src")".
     */
    public String getSinglePhotoScript() {
        // Matches both img tags and elements with an inline background-image, then keeps the
        // source of the largest rendered box. A tie keeps the earlier element, so a 100x100
        // picture beats a later 200x50 one. For a background such as url('a.jpg'), the regex in
        // source strips the quotes and returns a.jpg. The message wraps the result as url("..."),
        // and nothing is sent when no element has a source.
        return "javascript:(function(){try{"
                + PHOTO_SOURCE
                + "var list=document.querySelectorAll('img,[style*=\"background-image\"]');"
                + "var src='',area=0;"
                + LARGEST_PHOTO
                + "if(src){alert('FacebookSinglePhoto: url(\"'+src+'\")');}"
                + "}catch(e){}})();";
    }

    /**
     * Scrolls to the newest message, at the bottom of the page.
     */
    public String getScrollToBottomScript() {
        // document.body may not exist yet early in loading. Its height then counts as 0 and the
        // root element's scrollHeight is used alone.
        return "javascript:(function(){try{"
                + "var height=Math.max(document.documentElement.scrollHeight,"
                + "document.body?document.body.scrollHeight:0);"
                + "window.scrollTo(0,height);"
                + "}catch(e){}})();";
    }

    /**
     * Pauses the story's video, if any, and reports what the story shows as
     * "FacebookStorySrc: src": the video source, otherwise the largest picture.
     */
    public String getStoryScript() {
        // Only a video that this script paused gets appPausedByApp, so getStoryResumeScript
        // restarts that video but leaves one the user paused alone. A video source wins over
        // pictures. The picture search runs only when there is no video or the video has no
        // source, and LARGEST_PHOTO fills the src declared above. Unlike the single-photo message,
        // the source is sent bare, without url("...").
        return "javascript:(function(){try{"
                + "var src='';"
                + "var video=document.querySelector('video');"
                + "if(video){"
                + "if(!video.paused){video.pause();video.appPausedByApp=true;}"
                + "src=video.currentSrc||video.src||'';"
                + "}"
                + "if(!src){"
                + PHOTO_SOURCE
                + "var list=document.querySelectorAll('img,[style*=\"background-image\"]');"
                + "var area=0;"
                + LARGEST_PHOTO
                + "}"
                + "if(src){alert('FacebookStorySrc: '+src);}"
                + "}catch(e){}})();";
    }

    /**
     * Makes every photo of at least 48 by 48 pixels report "FacebookAlbumPhoto: src" when tapped
     * (each photo gets its listener once), then reports
     * "FacebookAlbumPhoto: isAlbumInfectAllPhotos".
     */
    public String getAlbumPhotoScript() {
        // The appAlbumPhoto mark stops repeated runs from adding a second listener, yet elements
        // loaded since the last run still get one. Size is checked at tap time, so a photo under
        // 48 pixels on either side, such as 200x40, lets the tap through to the site.
        // isAlbumInfectAllPhotos is sent after the loop on every run, even when the page has no
        // pictures.
        return "javascript:(function(){try{"
                + PHOTO_SOURCE
                + "var list=document.querySelectorAll('img,[style*=\"background-image\"]');"
                + "for(var i=0;i<list.length;i++){"
                + "if(list[i].appAlbumPhoto){continue;}"
                + "list[i].appAlbumPhoto=true;"
                + "list[i].addEventListener('click',function(ev){try{"
                + "var rect=this.getBoundingClientRect();"
                + "if(rect.width<48||rect.height<48){return;}"
                + "var src=source(this);"
                + "if(!src){return;}"
                + "ev.preventDefault();"
                + "ev.stopPropagation();"
                + "alert('FacebookAlbumPhoto: '+src);"
                + "}catch(e){}},true);"
                + "}"
                + "alert('FacebookAlbumPhoto: isAlbumInfectAllPhotos');"
                + "}catch(e){}})();";
    }

    /**
     * Reports the profile or page picture as "FanPageAndProfile: url("src")".
     */
    public String getProfileScript() {
        // querySelector returns the first element in document order that matches any of the
        // selectors, not the first selector that matches. An img gives its source directly. Any
        // other match gives the address inside its background-image, found with the same regex as
        // PHOTO_SOURCE.
        return "javascript:(function(){try{"
                + "var el=document.querySelector('img.profpic,i.profpic,"
                + "[data-sigil*=\"profile\"] img,img[alt*=\"profile picture\"]');"
                + "if(!el){return;}"
                + "var src='';"
                + "if(el.tagName==='IMG'){src=el.currentSrc||el.src||'';}"
                + "else{"
                + "var match=(window.getComputedStyle(el).backgroundImage||'')"
                + ".match(/url\\([\"']?(.*?)[\"']?\\)/);"
                + "src=match?match[1]:'';"
                + "}"
                + "if(src){alert('FanPageAndProfile: url(\"'+src+'\")');}"
                + "}catch(e){}})();";
    }

    /**
     * Run after a reload: scrolls to the newest message, at the bottom of the page.
     */
    public String getReloadScript() {
        // Returns exactly the same string as getScrollToBottomScript.
        return getScrollToBottomScript();
    }

    /**
     * Resumes the story video that getStoryScript paused.
     */
    public String getStoryResumeScript() {
        // play() may return a promise. Its rejection, for example when autoplay is refused, is
        // caught so no unhandled error surfaces, and the check skips engines where play() returns
        // nothing. The flag is cleared first, so a second run restarts nothing.
        return "javascript:(function(){try{"
                + "var videos=document.querySelectorAll('video');"
                + "for(var i=0;i<videos.length;i++){"
                + "if(videos[i].appPausedByApp){"
                + "videos[i].appPausedByApp=false;"
                + "var playing=videos[i].play();"
                + "if(playing&&playing.catch){playing.catch(function(){});}"
                + "}"
                + "}"
                + "}catch(e){}})();";
    }
}
