/*
 * Describes one entry in a list of start documents: a title, a type code from the constants below,
 * and a drawable resource id for its icon. The File constructor derives all three from a file,
 * marking directories as folders and everything else as documents.
 */
package com.galtetor.wikimind.view

import com.galtetor.wikimind.lib.R

import java.io.File

class ImageNode : Any {
    var nodeTitle: String = ""
    /**
     * Stays NODETYPE_STARTDOCUMENT_UPFOLDER unless a constructor sets it.
     */
    var nodeType: Int? = NODETYPE_STARTDOCUMENT_UPFOLDER
    var nodeImage: Int? = null

    constructor()
    constructor(nodeImage: Int?, nodeTitle: String) {
        this.nodeImage = nodeImage
        this.nodeTitle = nodeTitle
    }

    constructor(nodeType: Int?, nodeImage: Int?, nodeTitle: String) {
        this.nodeType = nodeType
        this.nodeImage = nodeImage
        this.nodeTitle = nodeTitle
    }

    /**
     * Example: a directory named "notes" gets type 0, the folder icon and the title "notes".
     */
    constructor(file: File) {
        if (file.isDirectory) {
            this.nodeType = NODETYPE_STARTDOCUMENT_FOLDER
            this.nodeImage = R.drawable.folder;
        } else {
            this.nodeType = NODETYPE_STARTDOCUMENT_DOCUMENT
            this.nodeImage = R.drawable.document
        }
        this.nodeTitle = file.name
    }
}

// 선택한 문서 타입을 표시함.
const val NODETYPE_STARTDOCUMENT_NOTUSE = -2
const val NODETYPE_STARTDOCUMENT_UPFOLDER = -1
const val NODETYPE_STARTDOCUMENT_FOLDER = 0
const val NODETYPE_STARTDOCUMENT_DOCUMENT = 1
