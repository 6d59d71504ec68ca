// Page script of the book reader. ResourceCssJSConteiner puts it into every document page; the
// reader calls these functions through javascript: URLs, and the generated markup through
// onclick handlers. In the old section style a section's heading is "vr2t<i>", its open/close
// icon "vr2i<i>" and its body "vr2s<i>"; in the new style each heading holds <a name="vr2s<i>">.

// The element with this id, else the first one with this name, else null.
function vr2Element(anchor) {
    var element = document.getElementById(anchor);
    if (element) return element;
    var named = document.getElementsByName(anchor);
    return named.length > 0 ? named[0] : null;
}

// The section index of a body id "vr2s<i>", or -1.
function vr2SectionIndex(id) {
    var match = /^vr2s(\d+)$/.exec(id || "");
    return match ? parseInt(match[1], 10) : -1;
}

// Opens every collapsed section whose body or heading holds the element, so it can be seen.
function vr2OpenSectionsOf(element) {
    for (var node = element; node && node.style; node = node.parentNode) {
        var match = /^vr2[st](\d+)$/.exec(node.id || "");
        if (!match) continue;
        var body = document.getElementById("vr2s" + match[1]);
        if (body && body.style.display == "none") vr2x(parseInt(match[1], 10));
    }
}

// Scrolls to the element, opening its section first. For a section body the heading above it is
// shown rather than the body.
function vr2ShowElement(element) {
    vr2OpenSectionsOf(element);
    var index = vr2SectionIndex(element.id);
    if (index >= 0 && document.getElementById("vr2t" + index)) element = document.getElementById("vr2t" + index);
    element.scrollIntoView(true);
}

// GoToAnc(anchor): goes to the element with that id or name (section anchors "vr2s<i>", named
// anchors in the text).
// GoToAnc(index, text): called by a link in section index with the link's HTML; goes to the
// anchor named like the link's text (section headings are named after their titles), preferring
// one inside section index. Returns whether a target was found.
function GoToAnc(anchor, text) {
    if (arguments.length < 2) {
        var element = vr2Element(String(anchor));
        if (!element) return false;
        vr2ShowElement(element);
        return true;
    }
    var holder = document.createElement("div");
    holder.innerHTML = text;
    var name = (holder.textContent || "").replace(/\s+/g, " ").trim();
    if (name.length == 0) return false;
    var named = document.getElementsByName(name);
    if (named.length == 0) return false;
    var section = document.getElementById("vr2s" + anchor);
    var target = named[0];
    for (var i = 0; i < named.length; i++) {
        if (section && section.contains(named[i])) {
            target = named[i];
            break;
        }
    }
    vr2ShowElement(target);
    return true;
}

// Marks every occurrence of the words of terms (case ignored) with a yellow background, after
// removing earlier marks, opens the sections holding them and scrolls to the first one.
// Returns the number of marks.
function highlightSearchTerms(terms) {
    var old = document.querySelectorAll("span.vr2Highlight");
    for (var i = 0; i < old.length; i++) {
        var parent = old[i].parentNode;
        parent.replaceChild(document.createTextNode(old[i].textContent), old[i]);
        parent.normalize();
    }

    var words = String(terms).split(/\s+/).filter(function (word) { return word.length > 0; });
    if (words.length == 0) return 0;
    var escaped = words.map(function (word) { return word.replace(/[.*+?^${}()|[\]\\]/g, "\\$&"); });
    var pattern = new RegExp(escaped.join("|"), "gi");

    var texts = [];
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    while (walker.nextNode()) {
        var tag = walker.currentNode.parentNode.nodeName;
        if (tag != "SCRIPT" && tag != "STYLE") texts.push(walker.currentNode);
    }

    var marks = [];
    for (var t = 0; t < texts.length; t++) {
        var value = texts[t].nodeValue;
        var match, last = 0, pieces = document.createDocumentFragment();
        pattern.lastIndex = 0;
        while ((match = pattern.exec(value)) !== null) {
            if (match[0].length == 0) { pattern.lastIndex++; continue; }
            pieces.appendChild(document.createTextNode(value.substring(last, match.index)));
            var mark = document.createElement("span");
            mark.className = "vr2Highlight";
            mark.style.backgroundColor = "#FFFF00";
            mark.style.color = "#000000";
            mark.appendChild(document.createTextNode(match[0]));
            pieces.appendChild(mark);
            marks.push(mark);
            last = match.index + match[0].length;
        }
        if (last == 0) continue;
        pieces.appendChild(document.createTextNode(value.substring(last)));
        texts[t].parentNode.replaceChild(pieces, texts[t]);
    }

    for (var m = 0; m < marks.length; m++) vr2OpenSectionsOf(marks[m]);
    if (marks.length > 0) marks[0].scrollIntoView(true);
    return marks.length;
}

// Sets the text size of the page to size pixels; headings keep their proportion to the text
// (18 to 14 in the page style) and table footers stay 2 pixels smaller.
function setFontSize(size) {
    var style = document.getElementById("vr2FontSize");
    if (!style) {
        style = document.createElement("style");
        style.id = "vr2FontSize";
        document.getElementsByTagName("head")[0].appendChild(style);
    }
    style.textContent = "body, table, h2 {font-size:" + size + "px;}\n"
        + "tfoot {font-size:" + Math.max(size - 2, 1) + "px;}\n"
        + "h1 {font-size:" + Math.round(size * 18 / 14) + "px;}\n";
}

// The icon for a section that is about to be expanded (the close button) or collapsed (the open
// button): the icon of another section already in that state, else the current icon with "open"
// and "close" swapped in its file name.
function vr2SectionIcon(expanded, current) {
    var images = document.getElementsByTagName("img");
    for (var i = 0; i < images.length; i++) {
        var match = /^vr2i(\d+)$/.exec(images[i].id);
        if (!match) continue;
        var body = document.getElementById("vr2s" + match[1]);
        if (body && (body.style.display != "none") == expanded) return images[i].getAttribute("src");
    }
    var slash = current.lastIndexOf("/") + 1;
    var name = current.substring(slash);
    return current.substring(0, slash) + (expanded ? name.replace("open", "close") : name.replace("close", "open"));
}

// Opens or closes section index (old section style): shows or hides its body and switches its
// icon between the open and the close button.
function vr2x(index) {
    var body = document.getElementById("vr2s" + index);
    if (!body) return;
    var expand = body.style.display == "none";
    var icon = document.getElementById("vr2i" + index);
    if (icon) icon.setAttribute("src", vr2SectionIcon(expand, icon.getAttribute("src")));
    body.style.display = expand ? "block" : "none";
}

// A tap on a section body asks the reader to show or hide its bars: the document's web view
// client receives the address "togglebars:". A tap on a link is left to the link.
function toggleBars() {
    var event = window.event;
    if (event && event.target && event.target.closest && event.target.closest("a")) return;
    window.location.href = "togglebars:";
}
