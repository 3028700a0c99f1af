package com.teldario.turgoscope.bean;

// The add-member answer has the same shape: its params list's first entry carries the new memberid.
public class AddMemberBean extends MemberBean {
}
