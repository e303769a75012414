-- Schema of the DMS client's database (PostgreSQL).

CREATE TABLE IF NOT EXISTS company (
    company_code integer PRIMARY KEY,
    name text NOT NULL
);

CREATE TABLE IF NOT EXISTS user_property (
    id serial PRIMARY KEY,
    employee_id integer NOT NULL,
    company_code integer NOT NULL,
    hostname text,
    property_key text NOT NULL,
    property_value text,
    lastchange timestamp
);

CREATE TABLE IF NOT EXISTS file_data (
    id serial PRIMARY KEY,
    length bigint NOT NULL,
    "name" text NOT NULL,
    file_time timestamp,
    change_time timestamp,
    media_type text,
    "data" bytea
);

CREATE TABLE IF NOT EXISTS file_header (
    id serial PRIMARY KEY,
    plugin text NOT NULL,
    create_time timestamp NOT NULL DEFAULT now(),
    company_code integer NOT NULL,
    enable_compression boolean NOT NULL DEFAULT false,
    auto_delete_time timestamp,
    file_data_id integer NOT NULL REFERENCES file_data (id)
);

CREATE TABLE IF NOT EXISTS file_metadata (
    id serial PRIMARY KEY,
    file_header_id integer NOT NULL REFERENCES file_header (id),
    interface_id integer,
    manufacturer_id integer,
    file_reference text,
    direction integer,
    process_id integer,
    trace_file boolean,
    description text,
    error_file boolean,
    archive_file boolean
);

CREATE TABLE IF NOT EXISTS file_metadata_tag (
    id serial PRIMARY KEY,
    "name" text NOT NULL
);

CREATE TABLE IF NOT EXISTS file_metadata_tag_file_metadata (
    file_metadata_id integer NOT NULL REFERENCES file_metadata (id),
    file_metadata_tag_id integer NOT NULL REFERENCES file_metadata_tag (id),
    PRIMARY KEY (file_metadata_id, file_metadata_tag_id)
);

CREATE TABLE IF NOT EXISTS invoice_dispatch (
    id bigserial PRIMARY KEY,
    invoice_number text NOT NULL,
    invoice_date date,
    invoice_type text,
    header jsonb,
    channel text,
    file_format text,
    status text NOT NULL,
    receiver_type text,
    recipient text,
    created_at timestamptz NOT NULL DEFAULT now(),
    completed_at timestamptz,
    sent_at timestamptz,
    employee_id integer,
    employee text,
    workstation text,
    error text,
    pdf_file_id integer REFERENCES file_header (id) ON DELETE SET NULL,
    zugferd_file_id integer REFERENCES file_header (id) ON DELETE SET NULL,
    xrechnung_file_id integer REFERENCES file_header (id) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS invoice_dispatch_log (
    id bigserial PRIMARY KEY,
    dispatch_id bigint NOT NULL REFERENCES invoice_dispatch (id) ON DELETE CASCADE,
    logged_at timestamptz NOT NULL DEFAULT now(),
    message text NOT NULL
);
