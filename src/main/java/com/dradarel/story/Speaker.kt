package com.dradarel.story

/** 목소리 한 명: 저장용 id와 화면에 보이는 이름 */
data class Speaker(val id: String, val name: String)
