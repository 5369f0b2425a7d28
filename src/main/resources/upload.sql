CREATE TABLE IF NOT EXISTS uploads (
  uploadid INT NOT NULL,
  filename VARCHAR(255),
  binaryfile LONGBLOB
);
