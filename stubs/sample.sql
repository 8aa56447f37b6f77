-- Sample rows for the apk server stand-in; the files lie in stubs/www.
USE vdata;
INSERT INTO subject (name) VALUES ('数学'), ('英语'), ('语文');
INSERT INTO apk (name, src, packagename, versionCode, subject) VALUES
    ('数学口算练习', '/files/数学口算练习.rar', 'edu.sample.math', 3, '数学'),
    ('英语单词', '/files/英语单词.apk', 'edu.sample.english', 2, '英语'),
    ('语文古诗', '/files/语文古诗.rar', 'edu.sample.chinese', 5, '语文');
CREATE TABLE IF NOT EXISTS apk2 LIKE apk;
INSERT INTO apk2 (name, src, packagename, versionCode, subject) VALUES
    ('数学几何', '/files/数学几何.rar', 'edu.sample.geometry', 1, '数学');
