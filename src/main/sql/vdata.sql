-- The apk server's database: the tables that the main screen reads.
CREATE DATABASE IF NOT EXISTS vdata DEFAULT CHARACTER SET utf8mb4;
USE vdata;

-- One table of packages per device configuration: apk + the suffix in system/etc/config.txt
CREATE TABLE IF NOT EXISTS apk (
    name VARCHAR(255) NOT NULL,
    src VARCHAR(255) NOT NULL,
    packagename VARCHAR(255) NOT NULL,
    versionCode INT NOT NULL,
    subject VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS subject (
    name VARCHAR(64) NOT NULL
);
