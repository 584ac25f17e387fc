#!/usr/bin/perl
# Writes GeoLite2-City.mmdb beside this script: a tiny test database shaped like the
# GeoLite2 City database (same record keys), with a handful of networks.
# Needs Debian's libmaxmind-db-writer-perl. Run from the project root:
#   perl src/main/resources/geoip/make-city-mmdb.pl
use strict;
use warnings;
use utf8;
use File::Basename qw(dirname);
use MaxMind::DB::Writer::Tree;

my %types = (
    city                => 'map',
    continent           => 'map',
    country             => 'map',
    registered_country  => 'map',
    location            => 'map',
    subdivisions        => [ 'array', 'map' ],
    names               => 'map',
    en                  => 'utf8_string',
    'pt-BR'             => 'utf8_string',
    code                => 'utf8_string',
    iso_code            => 'utf8_string',
    time_zone           => 'utf8_string',
    geoname_id          => 'uint32',
    accuracy_radius     => 'uint16',
    latitude            => 'double',
    longitude           => 'double',
);

sub names { return { en => $_[0], 'pt-BR' => $_[1] } }

my %continents = (
    SA => { code => 'SA', geoname_id => 6255150, names => names( 'South America', 'América do Sul' ) },
    NA => { code => 'NA', geoname_id => 6255149, names => names( 'North America', 'América do Norte' ) },
    EU => { code => 'EU', geoname_id => 6255148, names => names( 'Europe',        'Europa' ) },
);
my %countries = (
    BR => { iso_code => 'BR', geoname_id => 3469034, names => names( 'Brazil',        'Brasil' ) },
    US => { iso_code => 'US', geoname_id => 6252001, names => names( 'United States', 'Estados Unidos' ) },
    PT => { iso_code => 'PT', geoname_id => 2264397, names => names( 'Portugal',      'Portugal' ) },
);

# network => [continent, country, city geoname_id, city en, city pt-BR,
#             subdivision geoname_id, iso_code, en, pt-BR, latitude, longitude, time zone]
my %networks = (
    '200.147.0.0/16' => [ 'SA', 'BR', 3448439, 'São Paulo', 'São Paulo',
        3448433, 'SP', 'São Paulo', 'São Paulo', -23.5475, -46.6361, 'America/Sao_Paulo' ],
    '177.0.0.0/16' => [ 'SA', 'BR', 3451190, 'Rio de Janeiro', 'Rio de Janeiro',
        3451189, 'RJ', 'Rio de Janeiro', 'Rio de Janeiro', -22.9064, -43.1822, 'America/Sao_Paulo' ],
    '8.8.8.0/24' => [ 'NA', 'US', 5375480, 'Mountain View', 'Mountain View',
        5332921, 'CA', 'California', 'Califórnia', 37.386, -122.0838, 'America/Los_Angeles' ],
    '193.136.0.0/15' => [ 'EU', 'PT', 2267057, 'Lisbon', 'Lisboa',
        2267056, '11', 'Lisbon', 'Lisboa', 38.7167, -9.1333, 'Europe/Lisbon' ],
);

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version            => 6,
    record_size           => 24,
    database_type         => 'GeoLite2-City',
    languages             => [ 'en', 'pt-BR' ],
    description           => { en => 'Test database shaped like GeoLite2 City' },
    alias_ipv6_to_ipv4    => 1,
    map_key_type_callback => sub { $types{ $_[0] } },
);

for my $network ( sort keys %networks ) {
    my ( $continent, $country, @c ) = @{ $networks{$network} };
    $tree->insert_network(
        $network,
        {
            continent          => $continents{$continent},
            country            => $countries{$country},
            registered_country => $countries{$country},
            city               => { geoname_id => $c[0], names => names( $c[1], $c[2] ) },
            subdivisions       => [ { geoname_id => $c[3], iso_code => $c[4], names => names( $c[5], $c[6] ) } ],
            location => { accuracy_radius => 50, latitude => $c[7], longitude => $c[8], time_zone => $c[9] },
        }
    );
}

# A network known only to its country, as many are in GeoLite2 City: no city or subdivision.
$tree->insert_network(
    '189.0.0.0/16',
    {
        continent          => $continents{SA},
        country            => $countries{BR},
        registered_country => $countries{BR},
        location           => { accuracy_radius => 1000, latitude => -10, longitude => -55, time_zone => 'America/Sao_Paulo' },
    }
);

my $file = dirname(__FILE__) . '/GeoLite2-City.mmdb';
open my $fh, '>:raw', $file or die "$file: $!";
$tree->write_tree($fh);
close $fh;
