package com.obvitix.updater.backup.domain;

public class ContactInfo {
}
