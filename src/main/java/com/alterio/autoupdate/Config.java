/*
 * Wraps a parsed XML download descriptor and reads it through the DOM held in doc. The root
 * element's attributes give the file id, name, save name, byte length and thread count. A urls
 * element lists source addresses, and a pieces element records download ranges as start, pos and
 * end. loadPieces replaces doc by reparsing configPath. savePieces merges pieces into doc and
 * writes it back to the same path, so piece state persists through that file.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置文件类
 *
 */
public class Config {
    /**
     * 配置文件所对应的文档对象
     */
    private Document doc = null;
    /**
     * 配置文件路径
     */
    private String configPath;

    /**
     * 生成配置文件对象
     *
     * @param doc        配置文件对应的文档对象
     * @param configPath 配置文件路径
     */
    public Config(Document doc, String configPath) {
        this.doc = doc;
        this.configPath = configPath;
    }

    /**
     * 获取配置文件路径
     *
     * @return 配置文件路径
     */
    public String getConfigPath() {
        return this.configPath;
    }

    /**
     * 下载文件ID
     *
     * @return 文件ID
     */
    public String getId() {
        String id = this.doc.getDocumentElement().getAttribute("id");
        return id;
    }

    /**
     * 下载文件名
     *
     * @return 文件名
     */
    public String getName() {
        String name = this.doc.getDocumentElement().getAttribute("name");
        return name;
    }

    /**
     * 下载文件保存到本地后文件名
     *
     * @return 保存文件名
     */
    public String getSave() {
        String save = this.doc.getDocumentElement().getAttribute("save");
        return save;
    }

    /**
     * 下载文件的大小
     *
     * @return 文件大小（以字节为单位）
     */
    public long getLength() {
        // The length attribute must hold a decimal number; anything else throws
        // NumberFormatException.
        long length = Long.valueOf(this.doc.getDocumentElement().getAttribute("length"));
        return length;
    }

    /**
     * 获取线程数
     *
     * @return 线程数
     */
    public int getThreads() {
        int threads = Integer.valueOf(this.doc.getDocumentElement().getAttribute("threads"));
        // Only negatives become 1: "-3" gives 1, while "0" is returned as 0.
        if (threads < 0) {
            threads = 1;
        }
        return threads;
    }

    /**
     * 获取可供下载的url地址集合
     *
     * @return url地址集合
     */
    public List<String> getURLs() {
        List<String> urls = new ArrayList<String>();
        // The document needs a urls element, and only the url children of the first one are read,
        // in document order.
        NodeList urlNodes = ((Element) this.doc.getDocumentElement().getElementsByTagName("urls").item(0)).getElementsByTagName("url");
        for (int i = 0, len = urlNodes.getLength(); i < len; i++) {
            Element e = (Element) urlNodes.item(i);
            String src = e.getAttribute("src");
            urls.add(src);
        }
        return urls;
    }

    public List<Piece> loadPieces() {
        List<Piece> pieces = new ArrayList<Piece>();
        try {
            // Reparsing the file drops piece changes made in doc but not yet saved. Any error,
            // such as a missing pieces element or a bad number, ends the loop and returns the
            // pieces read so far, possibly none.
            this.doc = XmlOper.getDocument(this.configPath);
            NodeList pieceNodes = ((Element) this.doc.getDocumentElement().getElementsByTagName("pieces").item(0)).getElementsByTagName("piece");
            for (int i = 0, len = pieceNodes.getLength(); i < len; i++) {
                Element element = (Element) pieceNodes.item(i);
                int start = Integer.valueOf(element.getAttribute("start")).intValue();
                int pos = Integer.valueOf(element.getAttribute("pos")).intValue();
                int end = Integer.valueOf(element.getAttribute("end")).intValue();
                Piece piece = new Piece(start, pos, end);
                pieces.add(piece);
            }
        } catch (Exception ex) {
        }
        return pieces;
    }

    /**
     * synchronized so that concurrent calls on one Config do not interleave their DOM edits and
     * writes.
     */
    public synchronized void savePieces(Vector<Piece> pieces) {
        NodeList nodes = this.doc.getDocumentElement().getElementsByTagName("pieces");
        Node node = nodes.item(0);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element piecesElement = (Element) node;
            NodeList pieceNodes = piecesElement.getElementsByTagName("piece");
            // With no piece elements yet, every piece is appended as it is.
            if (pieceNodes.getLength() <= 0) {
                for (Piece piece : pieces) {
                    Element ePiece = this.doc.createElement("piece");
                    ePiece.setAttribute("start", String.valueOf(piece.getStart()));
                    ePiece.setAttribute("pos", String.valueOf(piece.getPos()));
                    ePiece.setAttribute("end", String.valueOf(piece.getEnd()));
                    piecesElement.appendChild(ePiece);
                }
            } else {
                List<Element> newPieces = new ArrayList<Element>();
                for (Piece piece : pieces) {
                    boolean existPiece = false;
                    for (int i = 0, len = pieceNodes.getLength(); i < len; i++) {
                        Element ePiece = (Element) pieceNodes.item(i);
                        // Pieces are matched by their start value as text, and a match has pos and
                        // end overwritten. For example, start 0 with pos 512 updates the element
                        // whose start is "0".
                        if (ePiece.getAttribute("start").equals(String.valueOf(piece.getStart()))) {
                            ePiece.setAttribute("pos", String.valueOf(piece.getPos()));
                            ePiece.setAttribute("end", String.valueOf(piece.getEnd()));
                            existPiece = true;
                            break;
                        }
                    }
                    if (!existPiece) {
                        Element ePiece = this.doc.createElement("piece");
                        ePiece.setAttribute("start", String.valueOf(piece.getStart()));
                        ePiece.setAttribute("pos", String.valueOf(piece.getPos()));
                        ePiece.setAttribute("end", String.valueOf(piece.getEnd()));
                        newPieces.add(ePiece);
                    }
                }
                // New elements are appended only after the scan, so pieces in one call are
                // compared only against elements that existed before it; two new pieces with the
                // same start are both appended.
                for (Element ePiece : newPieces) {
                    piecesElement.appendChild(ePiece);
                }
            }
            // Write errors are ignored, and doc still holds the merged pieces.
            try {
                XmlOper.saveDocument(this.doc, this.configPath);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 删除配置文件
     *
     * @return 是否删除成功
     */
    public boolean delete() {
        File file = new File(this.configPath);
        // Returns File.delete's result, which is false when the file does not exist or cannot be
        // removed.
        return file.delete();
    }
}
