package com.dradarel.story

/** 이야기 한 편: 제목과, 순서대로 읽히는 문단들 */
data class Story(val title: String, val paragraphs: List<String>)
